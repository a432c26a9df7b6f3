package norvetix.solvers.local.neighborHeuristics;

import norvetix.problem.Variable;

import java.util.Arrays;

public class TabuManager {

	private boolean[][] tabus;

	private int[] variableIds;

	private int[] valueIndexes;

	private int head;

	public TabuManager(NeighborHeuristic neighborOrderingHeuristic, int size) {
		// A non-positive size leaves tabus null, so isTabu always answers false and push must not
		// be called.
		if (size <= 0)
			return;
		tabus = new boolean[neighborOrderingHeuristic.getSolver().getNbVariables()][];
		for (int i = 0; i < tabus.length; i++)
			tabus[i] = new boolean[neighborOrderingHeuristic.getSolver().getVariable(i)
					.getDomain().getElements().getMaximumSize()];
		variableIds = new int[size];
		valueIndexes = new int[size];
		Arrays.fill(variableIds, -1);
	}

	public void push(Variable x, int a) {
		// The slot about to be overwritten is the oldest entry (-1 while the ring is not full);
		// its flag is cleared first.
		if (variableIds[head] != -1)
			tabus[variableIds[head]][valueIndexes[head]] = false; // removing oldest
		tabus[x.getId()][a] = true;
		variableIds[head] = x.getId();
		valueIndexes[head] = a;
		// Wraps the ring; with size 3, head goes 0,1,2,0.
		head = (head + 1) % variableIds.length;
	}

	public boolean isTabu(Variable x, int a) {
		if (tabus != null)
			if (tabus[x.getId()][a])
				return true;
		return false;
	}

}
