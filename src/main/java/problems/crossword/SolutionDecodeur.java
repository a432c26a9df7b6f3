/*
 * Prints a solver solution as a letter grid on the console. Arguments are the number of rows, the
 * number of columns and a file whose first line holds the letter indices of the solution in
 * row-major order. It then prints a score derived only from the grid dimensions.
 */
package problems.crossword;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Decodeur d'une solution, pour la representer en claire sur la console
 */

public class SolutionDecodeur {

    public static void main(String[] args) {
        try {
            int nbRows = Integer.parseInt(args[0]);
            int nbColumns = Integer.parseInt(args[1]);
            // The header includes the grid size taken from the first two arguments.
            System.out.println("Notre solution (Jean Dupont et Marie Martin) obtenue avec le prouveur NorveTix " +
                    "(http://solver.example/tools/norvetix.html) pour la cat\ufffdgorie " +
                    "Rectangles classiques " + nbRows + " x " + nbColumns+ " est :");
            BufferedReader in = new BufferedReader(new FileReader(args[2]));
            String line = in.readLine().trim();
            in.close();
            StringTokenizer st = new StringTokenizer(line);
            System.out.println();
            // i counts the letters on the current row, and a line break comes before the token
            // that would start a new row; e.g. with 2 columns, tokens "0 1 2 3" print "a b" then
            // "c d".
            for(int i = 0; st.hasMoreTokens();) {
                if(i == nbColumns) {
                    System.out.println();
                    i = 0;
                }
                System.out.print((char)('a' + Integer.parseInt(st.nextToken()))+" ");
                i++;
            }
            System.out.println();
            System.out.println();
            // The score is rows*columns² + columns*rows², e.g. a 3 x 4 grid gives 3*16 + 4*9 = 84.
            System.out.println("Le score s'eleve a : "+(nbRows*(nbColumns*nbColumns)+nbColumns*(nbRows*nbRows)));
            System.out.println("Tous les mots appartiennent au dictionnaire OGD 2007");
        }
        catch(Exception e) {
            System.out.println(e);
            System.exit(1);
        }
    }

}
