/*
 * Unit tests for Data: parsing one tab-separated line into values per node, rejecting short lines,
 * and ordering, equality and hashing of instances and their clones.
 */
package org.quabevan.vibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest
{
	/**
	 * Six tab-separated columns, read as displacement then velocity for the top, middle and bottom
	 * nodes in turn.
	 */
	static final String	SAMPLE	= "-0.171263662\t0.03285583\t-0.144640953\t0.025905674\t-0.04680444\t0.009252624";

	@Test
	public void parsesTheSampleLineByNode()
	{
		Data data = new Data(SAMPLE);
		assertEquals(-0.171263662, data.getDisplacement(Data.TOP), 0);
		assertEquals(0.03285583, data.getVelocity(Data.TOP), 0);
		assertEquals(-0.144640953, data.getDisplacement(Data.MIDDLE), 0);
		assertEquals(0.025905674, data.getVelocity(Data.MIDDLE), 0);
		assertEquals(-0.04680444, data.getDisplacement(Data.BOTTOM), 0);
		assertEquals(0.009252624, data.getVelocity(Data.BOTTOM), 0);
		// The expected text ends with an extra tab, so every column is written followed by a tab,
		// including the last.
		assertEquals(SAMPLE + "\t", data.toString());
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void rejectsALineOfFewerThanSixColumns()
	{
		// Five columns where six are read, so indexing the sixth throws.
		new Data("1\t2\t3\t4\t5");
	}

	@Test
	public void ordersByCreationAndCloneEqualsItsSource()
	{
		Data first = new Data(SAMPLE);
		Data second = new Data(SAMPLE);
		// Both instances hold the same values yet compare unequal, so ordering and equality follow
		// creation order rather than content.
		assertTrue(first.compareTo(second) < 0);
		assertTrue(second.compareTo(first) > 0);
		assertNotEquals(first, second);
		Data copy = second.clone();
		// The clone keeps its source's ordering key, so it is equal, compares as 0 and hashes the
		// same.
		assertEquals(second, copy);
		assertEquals(0, copy.compareTo(second));
		assertEquals(second.hashCode(), copy.hashCode());
	}
}
