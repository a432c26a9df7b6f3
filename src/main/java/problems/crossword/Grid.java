package problems.crossword;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * This class describes a grid delimiting the various possible locations for the words
 */
public class Grid {

	/**
	 * The number of rows in the grid
	 */
    private int nbRows;

	/**
	 * The number of columns in the grid
	 */
    private int nbColumns;

	/**
	 * The number of cells that are spots (i. e. blocked cells where no letter can be put)
	 */
    private int nbSpots;

	/**
	 * Encodes the structure of the grid. A negative value (SPOT) at index [i][j] means that the cell is blocked;
	 * otherwise, the value is the id of the cell
	 */
    private int[][] squares;

	/**
	 * The locations in the grid for the possible words
	 */
    private Location[] locations;

	/**
	 * The value indicating that a cell is a spot (a blocked cell)
	 */
	public static final int SPOT = -1; 

	public int getNbLocations() { return locations.length; }
    public int[][] getSquares() { return squares; }
    public Location[] getLocations() { return locations; }
    public Location getLocation(int i) { return locations[i]; }

	/**
	 * Fill different squares according to the file indicated by the specified stream
	 * @param in the stream in which all information are provided
	 * @return the number of spots
	 */
	private int fillSquaresFrom(BufferedReader in) {
		int nbSpots = 0, currentId = 0;
		squares = new int[nbRows][nbColumns];
		for(int i= 0; i<nbRows;i++) {
			try {
				// Cells are tokens separated by parentheses or spaces; a token starting with '*'
				// is a spot and any other token takes the next cell id.
				StringTokenizer st = new StringTokenizer(in.readLine().trim(), "() "); 
				for(int j= 0; j<nbColumns;j++) {
					squares[i][j] = st.nextToken().charAt(0) == '*' ? SPOT : currentId++;
					nbSpots += squares[i][j] == SPOT ? 1 : 0;
				}
			} catch (IOException e) {
				System.exit(1);
			}
		}
		return nbSpots;
	}
	
	/**
	 * Builds a Grid object corresponding to the file indicated by the specified name
	 * @param fileName the name of a file
	 */
	public Grid(String fileName) {
		// A name like "vg-5-6" builds a 5x6 grid with no spots, without reading any file.
		if (fileName.startsWith("vg")) {
			StringTokenizer st = new StringTokenizer(fileName, "vg-");
			nbRows = Integer.parseInt(st.nextToken());
			nbColumns = Integer.parseInt(st.nextToken());
			squares = new int[nbRows][nbColumns];
			int currentId = 0;
			for(int i= 0; i<nbRows;i++) 
				for(int j= 0; j<nbColumns;j++)
					squares[i][j] = currentId++;
		}
		else {
			try {
				BufferedReader in = new BufferedReader(new FileReader(fileName));
				StringTokenizer st = new StringTokenizer(in.readLine().trim(), "()x ");
				nbRows = Integer.parseInt(st.nextToken());
				nbColumns = Integer.parseInt(st.nextToken());				
				nbSpots = fillSquaresFrom(in);				
				in.close();
			} catch (IOException e) {
				System.out.println(e);
				System.exit(1);
			}
		}
		// offsets is one shared array, so each call to getIntersectionOffsets overwrites the
		// result of the previous one; callers must copy it first.
		offsets = new int[2];
		fixLocations();
	}
	
	/**
	 * This inner class represents a location in a grid	
	 */
	class Location {

    	private boolean horizontal;
		private int idRow;
		private int idColumn;
		private int length;
		
	    public boolean isHorizontal() { return horizontal; }
	    public int getIdRow() { return idRow; }
	    public int getIdColumn() { return idColumn; }
	    public int getLength() { return length; }

		/**
		 * Builds a new location at the position specified by row (r) and column (c) having the specified orientation (h) and length (l) */
		public Location(boolean h, int r, int c, int l) {
			horizontal = h;
			idRow = r;
			idColumn = c;
			length = l;
		}
	
		/**
		 * Display this location
		 */
		void display() {
			System.out.println("hor=" + horizontal + " row=" + idRow + " column=" + idColumn + " length=" + length);
		}	
	}
	
	private int offsets[];

    /**
     * Indicates whether the specified locations l1 and l2 have a common cell. If yes, their respective offsets are returned
     * @param l1 some location
     * @param l2 some location
     * @return a possibly null array of int. If not null, the value at index 0 represents the cross point of l1, and the value at index 1 represents the cross point of l2
     */
	public int[] getIntersectionOffsets(Location l1, Location l2) {
		if (l1.isHorizontal() == l2.isHorizontal())
			 return null;
		if (l1.isHorizontal()) {
			// For a horizontal l1 and a vertical l2, the crossing column gives the offset in l1
			// and the crossing row gives the offset in l2.
			int offset1 = l2.getIdColumn() - l1.getIdColumn();
			if (offset1 < 0 || offset1 > l1.getLength() - 1)
				return null;
			offsets[0] = offset1;
			int offset2 = l1.getIdRow() - l2.getIdRow();
				if (offset2 < 0 || offset2 > l2.getLength() - 1)
					return null;
			offsets[1] = offset2;
		} else {
			// For a vertical l1 and a horizontal l2, the crossing column gives the offset in l2
			// and the crossing row gives the offset in l1.
			int offset1 = l1.getIdColumn() - l2.getIdColumn();
			if (offset1 < 0 || offset1 > l2.getLength() - 1)
				return null;
			offsets[1] = offset1;
			int offset2 = l2.getIdRow() - l1.getIdRow();
			if (offset2 < 0 || offset2 > l1.getLength() - 1)
				return null;
			offsets[0] = offset2;
		}
		return offsets;
	}

    /**
     * Fixes all the locations of this grid
     */
    private void fixLocations() {
    	LinkedList list = new LinkedList(); 
    	for(int i= 0; i<nbRows;i++) {
    		int start = -1;
    		for(int j= 0; j<nbColumns;j++) {
    			if (squares[i][j] == SPOT) {
    			   if (start == -1) 
    				continue;
    			   else {
    				 if(j-start < 2)
    					 start = -1;
					else {
    				   // A run of white cells becomes a location only with at least two cells;
    				   // single cells hold no word.
    				   list.addFirst(new Location(true, i, start, j-start));
				       start = -1;
					}
    			 }
   			   } else if (start == -1) 
   				   start = j;
    			else if (j == nbColumns -1) {
   				 // A run reaching the last column is closed here, since no spot follows it to end
   				 // it.
   				 if(nbColumns-start<2)
   					 continue;
   				 else 
   					 list.addFirst(new Location (true, i, start, nbColumns-start));
    			} else
    				continue;
    		}
    	}
    	for(int j= 0; j<nbColumns;j++) {
    		int start = -1;
    		for(int i= 0; i<nbRows;i++) {
    			if (squares[i][j] == SPOT) {
    				if (start == -1) 
    					continue;
    				else {
    					if(i-start<2)
    						start = -1;
    			    	else {
    				        list.addFirst(new Location(false, start, j,i -start));
    				        start = -1;
    			    	}
    			    }
   			  } else if (start == -1) 
   				start = i;
    		  else if (i == nbRows-1) {
   				if(nbRows-start<2)
   					continue;
    		    else 
   					list.addFirst(new Location (false, start, j,nbRows-start));
    			} else
    				continue;
    		}
    	}
        // addFirst built the list in reverse order, so filling the array from its end restores
        // discovery order: horizontal locations first, row by row.
        locations = new Location[list.size()];
        ListIterator iterator = list.listIterator();
        for(int i = locations.length-1; i >= 0; i--) 
        	locations[i] = (Location) iterator.next();

    }
	
	void display() {
    	for(int i= 0; i<nbRows;i++) {
    		for(int j= 0; j<nbColumns;j++) 
    			System.out.print(squares[i][j] + " ");
			System.out.println();
    	}
    	for(int i= 0; i<locations.length;i++) 
    		locations[i].display();
    }
	
	public static void main(String[] args) {
		Grid g = new Grid(args.length > 0 ? args[0] : "/home/someuser/puzzles/puzzle20"); 
		g.display();
	}
}
