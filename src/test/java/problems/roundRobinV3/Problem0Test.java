package problems.roundRobinV3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Round robins solved through Resolution: the schedule found meets every rule; the filtering of the constraints saves nodes.
 */
public class Problem0Test {

	@Test
	public void sixTeamsGiveAValidSchedule() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[0], "1", "roundRobinV3", "6");
		assertEquals("6", run.last("parameters"));
		int n = 6, nbWeeks = 5, nbPeriods = 3;
		int[] v = run.solution(); // the match of period p in week w is v[p * nbWeeks + w], coded i * n + j
		assertEquals(nbWeeks * nbPeriods, v.length);
		Set<Integer> matches = new HashSet<Integer>();
		int[][] inWeek = new int[nbWeeks][n], inPeriod = new int[nbPeriods][n];
		for (int p = 0; p < nbPeriods; p++)
			for (int w = 0; w < nbWeeks; w++) {
				int m = v[p * nbWeeks + w];
				// m / n < m % n: each match is coded with the smaller team first; add returns
				// false on a match played twice.
				assertTrue(m / n < m % n && matches.add(m));
				for (int team : new int[] { m / n, m % n }) {
					// A team plays at most once per week and at most twice per period.
					assertTrue(++inWeek[w][team] <= 1);
					assertTrue(++inPeriod[p][team] <= 2);
				}
			}
	}

	@Test
	public void eightTeamsNeedFewerNodesWithTheFilteringOfTheConstraints() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[0], "1", "roundRobinV3", "8");
		assertEquals("s SATISFIABLE", run.status());
		assertTrue(Integer.parseInt(run.last("nbAssignments")) < 119); // 119 when isSpecificIncoherent is not called
	}
}
