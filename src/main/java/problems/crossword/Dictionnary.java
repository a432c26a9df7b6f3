package problems.crossword;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class can be used to load a dictionnary from a set of files (one file per word length)
 */
public class Dictionnary {

    // the maximum available length for a word
    public static final int MAX = 35;

    /**
     * the tuples containing words with respect to their length:
     * all words of length i are stored at words[i]
     */
    private String[][] words = new String[MAX][];

    /**
     * Returns all words of length i
     * @param i a length
     * @return all words of length i
     */
    public String[] getWordsOfLength(int i) {
        return words[i];
    }

    /**
     * Returns the number of words of length i
     * @param i a length
     * @return the number of words of length i
     */
    public int getNbWordsOfLength(int i) {
        return words[i].length;
    }

    /**
     * Loads words from the specified file name
     * @param name a file name
     * @param length the length of all words contained in the file
     */
    private void loadWordsFrom(String name, int length) {
        // The file is read twice: first to count its lines and size the array, then to fill it.
        BufferedReader in = null;
        try {
            int counter = 0;
            in = new BufferedReader(new FileReader(name));
            while (in.readLine() != null) {
                counter++;
            }
            in.close();
            // An empty file gives an empty array for that length, not null.
            words[length] = new String[counter];
            counter = 0;
            in = new BufferedReader(new FileReader(name));
            String s = in.readLine();			
            while (s != null) {
                // Assertions are off by default, so words of the wrong length are stored unless
                // the JVM runs with -ea.
                assert s.length() == length : "length = " + length + " word = " + s; 
                words[length][counter++] = s.toLowerCase();
                s = in.readLine();
            }
            in.close();
        } catch (FileNotFoundException e) {
        }	catch (IOException e) {
            System.out.println(e);
            System.exit(1);
        }
    }

    /**
     * Builds a new dictionnary from files whose name is the specified name followed by a value (the length of concerned words)	
     * Each dictionnary file must contain one word per row. If the dictionnary file is supposed to contain words of length i, then it must be named
     * with the specified name followed by i */
    public Dictionnary(String fileName) {
        // Lengths 0 and 1 are never loaded and stay null.
        for (int i = 2; i < MAX; i++) {
            loadWordsFrom(fileName + i, i);
        }
    }

    /**
     * Displays the dictonnary
     */
    public void display() {
        for (int i = 0; i < words.length; i++) {
            System.out.println("Number of words of length = " + i + " => " + (words[i] == null ? 0 : words[i].length));
        }
    }

    /**
     * Displays exhaustively all the dictionnary (or at most the specified upper limit of words per file)
     * @param nb the maximum number of words per file to display
     */
    public void displayExhaustively(int nb) {
        System.out.println();
        for (int i = 0; i < words.length; i++) {
            System.out.println();
            System.out.print("Number of words of length = " + i + " => " + (words[i] == null ? 0 : words[i].length));

            for (int j = 0; words[i] != null && j < words[i].length && j < nb; j++) {
                System.out.print(" " + words[i][j]);
            }
        System.out.println();
        }
    }	


	/* Check that there are no duplicates and that all words are lower case a-z */	

	private static String readLine(BufferedReader br) throws Exception {
		String line = br.readLine();
		// Blank lines are skipped, so they are never reported as unsorted or duplicated.
		while (line != null && line.equals("")) {
		    line = br.readLine();
		}
		if (line == null) {
			return null;
		}
		line = line.toLowerCase();
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) < 'a' ||
			    line.charAt(i) > 'z') {
				// An offending word is only reported; it is still returned and checked for order.
				System.out.println("Pb with " + line);
			}
		}
		return line;
	}

	private static void controlDictionary(String name)
		throws Exception {
		BufferedReader in = 
			new BufferedReader(new FileReader(name));
		String previous = readLine(in), current = readLine(in);
		// This compares references, not contents, so equal words read separately do not stop the
		// loop and are reported below.
		while (current != null && current != previous) {
			if (current.compareTo(previous) < 0) {
				System.out.println("unsorted " + previous + " " + current);
			}
			if (current.equals(previous)) {
				System.out.println("two times " + current);
			}
			previous = current;
			current = readLine(in);
		}
		in.close();
	}


	public static void main(String[] args)
		throws Exception {
		controlDictionary(args[0]);
	}


}
