/*
 * Reverse-mode differentiation over Matrix values. Each operation computes its result at once and,
 * when recording, appends a closure that pushes the result's dw into its operands' dw. backward
 * replays them newest first, so a result's gradient is complete before it is passed on. A graph is
 * filled by one forward pass, then backward runs once after the loss has set the outputs' dw.
 */
package pelnotec;

import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;

import oblero.Nonlinearity;

/**
 * Records one backward step per operation while applyBackprop is set, and runs them newest first
 * on backward(). Steps accumulate (+=) into the inputs' dw.
 */
public class Graph
{
	protected boolean applyBackprop;
	protected List<Runnable> backprop = new ArrayList<Runnable>();
	/**
	 * Lets a closure report a failure, since Runnable.run cannot throw checked exceptions;
	 * backward rethrows it after every closure has run.
	 */
	protected Exception backpropException = null;

	public Graph(boolean applyBackprop)
	{
		this.applyBackprop = applyBackprop;
	}

	public boolean applyBackprop()
	{
		return applyBackprop;
	}

	public void addBackprop(Runnable r)
	{
		backprop.add(r);
	}

	public void addBackprops(List<Runnable> rs)
	{
		backprop.addAll(rs);
	}

	public List<Runnable> getBackprops()
	{
		return backprop;
	}

	public void setBackpropException(Exception e)
	{
		backpropException = e;
	}

	public void backward() throws Exception
	{
		for (int i = backprop.size() - 1; i >= 0; i--)
		{
			// Newest first: each closure reads its out.dw, which later operations must already
			// have filled.
			backprop.get(i).run();
		}
		if (backpropException != null)
		{
			Exception e = backpropException;
			// Cleared before rethrowing so a later backward does not raise it again.
			backpropException = null;
			throw e;
		}
	}

	public void cleanUp()
	{
		// backward leaves the list intact; without cleanUp a reused graph would replay old steps.
		backprop.clear();
	}

	public Matrix mul(final Matrix m1, final Matrix m2) throws Exception
	{
		// Only inner dimensions are checked; e.g. 3 x 4 times 4 x 1 gives 3 x 1.
		if (m1.cols != m2.rows)
		{
			throw new Exception("matrix dimension mismatch");
		}
		final int m1rows = m1.rows;
		final int m1cols = m1.cols;
		final int m2cols = m2.cols;
		final Matrix out = new Matrix(m1rows, m2cols);
		for (int i = 0; i < m1rows; i++)
		{
			int m1col = m1cols*i;
			for (int j = 0; j < m2cols; j++)
			{
				double dot = 0;
				for (int k = 0; k < m1cols; k++)
				{
					dot += m1.w[m1col+k] * m2.w[m2cols*k+j];
				}
				out.w[m2cols*i+j] = dot;
			}
		}
		if (applyBackprop)
		{
			backprop.add(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < m1rows; i++)
					{
						for (int j = 0; j < m2cols; j++)
						{
							double b = out.dw[m2cols*i+j];
							for (int k = 0; k < m1cols; k++)
							{
								// dm1 gets dOut times m2 transposed, dm2 gets m1 transposed times
								// dOut, both added so a matrix used several times sums its
								// gradients.
								m1.dw[m1cols*i+k] += m2.w[m2cols*k+j] * b;
								m2.dw[m2cols*k+j] += m1.w[m1cols*i+k] * b;
							}
						}
					}
				}
			});
		}
		return out;
	}

	public Matrix add(final Matrix m1, final Matrix m2) throws Exception
	{
		if (m1.rows != m2.rows || m1.cols != m2.cols)
		{
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m1.cols);
		for (int i = 0; i < m1.w.length; i++)
		{
			out.w[i] = m1.w[i] + m2.w[i];
		}
		if (applyBackprop)
		{
			backprop.add(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < m1.w.length; i++)
					{
						m1.dw[i] += out.dw[i];
						m2.dw[i] += out.dw[i];
					}
				}
			});
		}
		return out;
	}

	public Matrix elmul(final Matrix m1, final Matrix m2) throws Exception
	{
		if (m1.rows != m2.rows || m1.cols != m2.cols)
		{
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m1.cols);
		for (int i = 0; i < m1.w.length; i++)
		{
			out.w[i] = m1.w[i] * m2.w[i];
		}
		if (applyBackprop)
		{
			backprop.add(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < m1.w.length; i++)
					{
						// Each operand's gradient is the other operand's value times the output
						// gradient.
						m1.dw[i] += m2.w[i] * out.dw[i];
						m2.dw[i] += m1.w[i] * out.dw[i];
					}
				}
			});
		}
		return out;
	}

	public Matrix nonlin(final Nonlinearity f, final Matrix m) throws Exception
	{
		final Matrix out = new Matrix(m.rows, m.cols);
		for (int i = 0; i < m.w.length; i++)
		{
			out.w[i] = f.forward(m.w[i]);
		}
		if (applyBackprop)
		{
			backprop.add(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < m.w.length; i++)
					{
						// The derivative is taken at the pre-activation input m.w, not at the
						// output.
						m.dw[i] += f.backward(m.w[i]) * out.dw[i];
					}
				}
			});
		}
		return out;
	}

	/**
	 * The sum of the element-wise products of the rows x cols block of m1 starting at
	 * (startm1row, startm1col) and the same-sized block of m2 starting at (startm2row,
	 * startm2col). Records nothing.
	 */
	public double subDot(Matrix m1, Matrix m2, int startm1row, int startm1col, int startm2row, int startm2col, int rows, int cols) throws Exception
	{
		double sum = 0;
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				sum += m1.getW(startm1row+r, startm1col+c) * m2.getW(startm2row+r, startm2col+c);
			}
		}
		return sum;
	}
}
