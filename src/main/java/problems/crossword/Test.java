/*
 * Reads a word list file, one word per line, prints every word that appears twice, and counts
 * pairs of words whose third letters match.
 */
package problems.crossword;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Test {
    public static void main(String[] args) throws IOException {
        int counter = 0;
        BufferedReader in = new BufferedReader(new FileReader(args[0]));
        while (in.readLine() != null) counter++;
        in.close();
        
        String [] words = new String[counter];
        counter = 0;
        in = new BufferedReader(new FileReader(args[0]));
        for (String s = in.readLine(); s != null; s = in.readLine())
            words[counter++] = s;
        in.close();

        int cpt = 0;
            // Each unordered pair is compared once, so n words give n(n-1)/2 comparisons, e.g. 6
            // for 4 words.
            for (int i = 0; i < (words.length - 1); i++)
                for (int j = (i + 1); j < words.length; j++) {
                    if (words[i].equals(words[j])) System.out.println("identique" + words[i]);
                    if (words[i].charAt(2) == words[j].charAt(2))
                        cpt++;
                }

                

        System.out.println("Cpt = " + cpt);

    }
}
