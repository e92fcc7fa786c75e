/*
 * Holds one parsed sample line, a displacement and a velocity for each of three stacked positions,
 * numbered by a static counter. That number alone decides ordering, equality and hashing, so a
 * clone, which shares its source's arrays, equals it.
 */
package org.quabevan.vibration;

import org.quabevan.basis.Copieable;
import org.quabevan.basis.Tools;

public class Data implements Comparable<Data>, Copieable<Data>
{
	private static int	serial	= 0;

	private static int	dimension	= 0;

	public static final int getDimension()
	{
		return dimension;
	}

	/**
	 * Static initializers run in textual order after dimension starts at 0, so TOP is 0, MIDDLE 1,
	 * BOTTOM 2, and dimension ends at 3.
	 */
	public static final int	TOP		= dimension++;
	public static final int	MIDDLE	= dimension++;
	public static final int	BOTTOM	= dimension++;

	public static void main(String[] args)
	{
		Tools.debug(new Data("-0.171263662\t0.03285583\t-0.144640953\t0.025905674\t-0.04680444\t0.009252624"));
	}

	private int			order;

	private double[]	displacement;
	private double[]	velocity;

	protected Data(Data data)
	{
		this.order = data.order;
		this.displacement = data.displacement;
		this.velocity = data.velocity;
	}

	public Data(String line)
	{
		this.order = serial++;
		this.displacement = new double[dimension];
		this.velocity = new double[dimension];

		// The limit of six keeps any text after the fifth tab in the last column; a line with
		// fewer than six columns fails with ArrayIndexOutOfBoundsException.
		String[] columns = line.split("\\t", dimension * 2);
		for (int i = 0; i < dimension; i++)
		{
			this.displacement[i] = Double.valueOf(columns[2 * i]);
			this.velocity[i] = Double.valueOf(columns[2 * i + 1]);
		}
	}

	@Override
	public Data clone()
	{
		return new Data(this);
	}

	@Override
	public int compareTo(Data o)
	{
		return this.order - o.order;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean is = false;
		if (o instanceof Data)
		{
			Data d = (Data) o;
			if (d.order == this.order)
			{
				is = true;
			}
		}
		return is;
	}

	public double getDisplacement(int index)
	{
		return displacement[index];
	}

	public int getOrder()
	{
		return order;
	}

	public double getVelocity(int index)
	{
		return velocity[index];
	}

	@Override
	public int hashCode()
	{
		return order;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dimension; i++)
		{
			sb.append(displacement[i]).append('\t').append(velocity[i])
					.append('\t');
		}
		return sb.toString();
	}

}
