/*
 * Runs matrix products on an OpenCL device through CLBlast. mul checks shapes and sends column
 * vectors to dgemv, otherwise calling Dgemm. Both paths allocate device buffers per call, copy the
 * operands in with blocking writes, run on the caller's command queue, wait on the event, read the
 * result back and release the buffers. When applyBackprop is set, each call appends a Runnable to
 * the inherited backprop list. That Runnable adds gradients into the operands' dw arrays on the
 * CPU and stores any exception in backpropException.
 */
package pelnotec;

import matrix.Matrix;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.blast.CLBlast;
import org.jocl.blast.CLBlastLayout;
import org.jocl.blast.CLBlastTranspose;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_event;
import org.jocl.cl_mem;

public class GPUGraph extends Graph
{
	private cl_command_queue command_queue;
	private cl_context context;
	public GPUGraph(cl_command_queue command_queue, cl_context context, boolean applyBackprop)
	{
		super(applyBackprop);
		this.command_queue = command_queue;
		this.context = context;
	}
	
	@Override
	public double subDot(Matrix m1, Matrix m2, int startm1row, int startm1col, int startm2row, int startm2col, int rows, int cols) throws Exception 
	{
		return super.subDot(m1, m2, startm1row, startm1col, startm2row, startm2col, rows, cols);
	}
	
	/**
	 * Computes out = m * v for a column vector v, reading m row-major from m.w. Only v.cols is
	 * checked here, so callers other than mul must ensure m.cols equals v.rows.
	 */
	public Matrix dgemv(Matrix m, Matrix v) throws Exception
	{
		if (v.cols != 1)
		{
			throw new Exception("Expected column vector");
		}
		
		Matrix out = new Matrix(m.rows, 1);
		
		// Buffer sizes are element counts times 8 bytes; for example, a 10x3072 matrix needs
		// 245760 bytes.
		cl_mem memA = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, m.rows*m.cols*Sizeof.cl_double, null, null);
		cl_mem memB = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, v.rows*Sizeof.cl_double, null, null);
		cl_mem memC = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, out.rows*Sizeof.cl_double, null, null);
		
		// Write to memory
		CL.clEnqueueWriteBuffer(command_queue, memA, CL.CL_TRUE, 0, m.rows*m.cols*Sizeof.cl_double, Pointer.to(m.w), 0, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memB, CL.CL_TRUE, 0, v.rows*Sizeof.cl_double, Pointer.to(v.w), 0, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memC, CL.CL_TRUE, 0, out.rows*Sizeof.cl_double, Pointer.to(out.w), 0, null, null);
		
		// Execute
		cl_event event = new cl_event();		
		int LDA = m.cols;
		int LDB = 1;
		int LDC = 1;
		// With alpha 1 and beta 0, memC receives exactly m * v. LDA equals m.cols because
		// consecutive rows of the row-major layout are m.cols doubles apart.
		CLBlast.CLBlastDgemv(
				CLBlastLayout.CLBlastLayoutRowMajor, CLBlastTranspose.CLBlastTransposeNo, m.rows, m.cols,
                1, memA, 0, LDA, memB, 0, LDB, 0, memC, 0, LDC,
                command_queue, event);
        
        // Wait for completion
        CL.clWaitForEvents(1, new cl_event[]{ event });

		// Read from memory
		CL.clEnqueueReadBuffer(command_queue, memC, CL.CL_TRUE, 0, out.rows*Sizeof.cl_double, Pointer.to(out.w), 0, null, null);
        
		// Cleanup memory
		CL.clReleaseMemObject(memA);
		CL.clReleaseMemObject(memB);
		CL.clReleaseMemObject(memC);
		
		if (applyBackprop)
		{
			Runnable bp = new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						// Reverse pass for out = m * v: each m[i][k] gains v[k] * dout[i] and each
						// v[k] gains m[i][k] * dout[i]. out.dw is read when this runs, so the
						// output gradient must already be filled.
						for (int i = 0; i < m.rows; i++)
						{
							double b = out.dw[i];
							for (int k = 0; k < m.cols; k++)
							{
								m.dw[m.cols*i+k] += v.w[k]*b;
								v.dw[k] += m.w[m.cols*i+k]*b;
							}
						}
					}
					catch (Exception e)
					{
						backpropException = e;
					}
				}
			};
			backprop.add(bp);
		}
		
		return out;
	}
	
	@Override
	public Matrix mul(Matrix m1, Matrix m2) throws Exception 
	{
		if (m1.cols != m2.rows)
		{
			throw new Exception("matrix dimension mismatch");
		}
		if(m2.cols == 1)
		{
			// Its a vector
			return dgemv(m1, m2);
		}
		
		final int m1rows = m1.rows;
		final int m1cols = m1.cols;
		final int m2cols = m2.cols;
		final int outcols = m2.cols;
		Matrix out = new Matrix(m1rows, m2cols);
		
		cl_mem memA = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, m1.rows*m1cols*Sizeof.cl_double, null, null);
		cl_mem memB = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, m2.rows*m2.cols*Sizeof.cl_double, null, null);
		cl_mem memC = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, out.rows*out.cols*Sizeof.cl_double, null, null);
		
		// Write to memory
		CL.clEnqueueWriteBuffer(command_queue, memA, CL.CL_TRUE, 0, m1.rows*m1cols*Sizeof.cl_double, Pointer.to(m1.w), 0, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memB, CL.CL_TRUE, 0, m2.rows*m2.cols*Sizeof.cl_double, Pointer.to(m2.w), 0, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memC, CL.CL_TRUE, 0, out.rows*out.cols*Sizeof.cl_double, Pointer.to(out.w), 0, null, null);
		
		// Execute
		cl_event event = new cl_event();		
		int LDA = m1.cols;
		// In row-major layout the leading dimension of m2 and of the result is their column count,
		// m2.cols for both. For example, a 2x3 times 3x4 product passes M=2, N=4, K=3 with LDA 3
		// and LDB and LDC 4.
		int LDB = out.cols;
		int LDC = out.cols;
		CLBlast.CLBlastDgemm(
				CLBlastLayout.CLBlastLayoutRowMajor, CLBlastTranspose.CLBlastTransposeNo, CLBlastTranspose.CLBlastTransposeNo, out.rows, out.cols, m1.cols,
                1, memA, 0, LDA, memB, 0, LDB, 0, memC, 0, LDC,
                command_queue, event);
        
        // Wait for completion
        CL.clWaitForEvents(1, new cl_event[]{ event });

		// Read from memory
		CL.clEnqueueReadBuffer(command_queue, memC, CL.CL_TRUE, 0, out.rows*out.cols*Sizeof.cl_double, Pointer.to(out.w), 0, null, null);
        
		// Cleanup memory
		CL.clReleaseMemObject(memA);
		CL.clReleaseMemObject(memB);
		CL.clReleaseMemObject(memC);
		
		if (applyBackprop)
		{
			Runnable bp = new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						for (int i = 0; i < m1.rows; i++)
						{
							int outcol = outcols*i;
							for (int j = 0; j < m2.cols; j++)
							{
								double b = out.dw[outcol+j];
								// Builds dm1 = dout * m2 transposed and dm2 = m1 transposed * dout
								// one product at a time. The += lets gradients from other uses of
								// the same matrices add up.
								for (int k = 0; k < m1.cols; k++)
								{
									m1.dw[m1cols*i+k] += m2.w[m2cols*k+j] * b;
									m2.dw[m2cols*k+j] += m1.w[m1cols*i+k] * b;
								}
							}
						}
					}
					catch (Exception e)
					{
						backpropException = e;
					}
				}
			};
			backprop.add(bp);
		}
		
		return out;
	}
}
