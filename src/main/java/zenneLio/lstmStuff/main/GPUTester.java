/*
 * Picks an OpenCL platform and device by name hints, builds a context and command queue on them,
 * and compares matrix products from the CPU Graph with those from GPUGraph. Two small fixed
 * products are printed from both paths for comparison by eye, and then 256 products of a 512x512
 * by a 512x1 matrix are timed on each. OpenCL and CLBlast are set to throw on error, so any
 * failure jumps to the catch, which prints the trace and skips the release calls at the end. The
 * two getString overloads read the platform and device names that drive the selection.
 */
package zenneLio.lstmStuff.main;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import java.util.Random;

import matrix.Matrix;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.blast.CLBlast;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;
import org.jocl.cl_queue_properties;

public class GPUTester {
	public static void main(String[] args){
		try{
			//Initialize the platform and device index.
	        String PLATFORM_NAME_HINT = "AMD";
	        // Both hints are matched case-insensitively as substrings of the reported names.
	        String DEVICE_NAME_HINT = "Tahiti";
	        
			// With exceptions enabled, JOCL and CLBlast calls throw on a non-success status
			// instead of only returning the error code.
			CL.setExceptionsEnabled(true);
			CLBlast.setExceptionsEnabled(true);
			
			////////////////////////INITIALIZE OPENCL////////////////////////
			
			//get platform count
	        int[] num = new int[1];
	        // Two-call pattern: the first call only writes the count into num, and the second
	        // fills an array of that size; devices are listed the same way.
	        CL.clGetPlatformIDs(0, null, num);
	        
	        //get actual platforms
	        cl_platform_id platforms[] = new cl_platform_id[num[0]];
	        CL.clGetPlatformIDs(num[0], platforms, null);
	        
	        // A later match overwrites an earlier one, so the last matching platform and the last
	        // matching device win.
	        int platformToUse = 0;
	        cl_device_id deviceToUse = null;
	        //loop through platforms
	        for (int i=0; i<platforms.length; i++)
	        {
	        	// Matching platforms are printed to stderr with 100 ms pauses around the line; the
	        	// others go to stdout.
	        	if(getString(platforms[i], CL.CL_PLATFORM_NAME).toUpperCase().contains(PLATFORM_NAME_HINT.toUpperCase())){
	        		platformToUse = i;
		            Thread.sleep(100);
		        	System.err.println(Integer.toString(i)+":"+getString(platforms[i], CL.CL_PLATFORM_NAME));
		        	Thread.sleep(100);
	        	}else{
	        		System.out.println(Integer.toString(i)+":"+getString(platforms[i], CL.CL_PLATFORM_NAME));
	        	}
	        	
	            num = new int[1];
	            CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, 0, null, num);
	            
	            cl_device_id devices[] = new cl_device_id[num[0]];
	            CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, num[0], devices, null);
	            
	            for(int j = 0; j < devices.length; j++){
	            	// A device is chosen only when its own name contains the device hint and its
	            	// platform's name contains the platform hint.
	            	if(getString(devices[j], CL.CL_DEVICE_NAME).toUpperCase().contains(DEVICE_NAME_HINT.toUpperCase())){
	    	            if(getString(platforms[i], CL.CL_PLATFORM_NAME).toUpperCase().contains(PLATFORM_NAME_HINT.toUpperCase())){
	    	            	deviceToUse = devices[j];
	    	            	Thread.sleep(100);
	    	    	    	System.err.println("\t"+Integer.toString(j)+":"+getString(devices[j], CL.CL_DEVICE_NAME));
	    	    	    	Thread.sleep(100);
	    	            }else{
	    	            	System.out.println("\t"+Integer.toString(j)+":"+getString(devices[j], CL.CL_DEVICE_NAME));
	    	            }
	            	}else{
	            		System.out.println("\t"+Integer.toString(j)+":"+getString(devices[j], CL.CL_DEVICE_NAME));
	            	}
	            }
	            
	            // If nothing matched by the last platform, the first device of that platform is
	            // used, which requires it to report at least one device.
	            if(i == platforms.length-1){
	            	if(deviceToUse == null){
	            		deviceToUse = devices[0];
	            		platformToUse = i;
	            	}
	            }
	        }
	        
	        // Creating context 
	        cl_context_properties properties = new cl_context_properties();
	        // The context is bound to the selected platform and holds only the selected device.
	        properties.addProperty(CL.CL_CONTEXT_PLATFORM, platforms[platformToUse]);
	        cl_context context = CL.clCreateContext(properties, 1, new cl_device_id[]{ deviceToUse }, null, null, null);
	        
	        
	        //initialize OpenCL command queue for GPUGraph.
	        cl_queue_properties queueProperties = new cl_queue_properties();
	        // An empty property list gives the OpenCL default queue, in order and without
	        // profiling; GPUGraph issues its work through it.
	        cl_command_queue command_queue = CL.clCreateCommandQueueWithProperties(context, deviceToUse, queueProperties, null);
	        
	        ////////////////////////VERIFY FUNCTIONALITY////////////////////////
	        
	        //matrix setup
	        Matrix m1 = new Matrix(4, 2);
	        Matrix m2 = new Matrix(2, 4);
	        
	        // A 4x2 by 2x4 product yields 4x4; the same inputs go to both graphs so the printed
	        // results can be compared.
	        m1.w = new double[]{1, 2, 3, 4, 5, 6, 7, 8};
	        m2.w = new double[]{8, 7, 6, 5, 4, 3, 2, 1};
	        
	        //result CPU 1
	        
	        Graph g = new Graph(false);
	        Matrix cpuResult = g.mul(m1, m2);
	        System.out.println(cpuResult.toString());
	      
	        GPUGraph gpuGraph = new GPUGraph(command_queue, context, false);
	        Matrix gpuResult = gpuGraph.mul(m1, m2);
	        System.out.println(gpuResult.toString());
	        
	        //matrix setup 2
	        Random random = new Random(105);
	        // A 4x4 by 4x1 product yields 4x1; the seeded Random is used only for the timing
	        // inputs below, so those matrices repeat on every run.
	        m1 = new Matrix(4, 4);
	        m2 = new Matrix(4, 1);
	        
	        m1.w = new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	        m2.w = new double[]{4, 3, 2, 1};
	        
	        //result CPU 2
	        cpuResult = g.mul(m1, m2);
	        System.out.println(cpuResult.toString());
	        
	        //result GPU 2
	        gpuResult = gpuGraph.mul(m1, m2);
	        System.out.println(gpuResult.toString());
	        
	        //3rd test
	        
	        long totalOpenCLTime = 0;
	        long totalJavaTime = 0;
	        int testSize = 256;
	        
	        Matrix[] m1s = new Matrix[testSize];
	        Matrix[] m2s = new Matrix[testSize];	        
	        
	        // Inputs are built before timing, so their generation falls outside both measurements;
	        // both loops reuse these 256 pairs and discard the products.
	        for(int i = 0; i < testSize; i++){
	        	m1s[i] = Matrix.rand(512, 512, 1, random);
	        	m2s[i] = Matrix.rand(512, 1, 1, random);
	        }
	        
	        System.out.println(
	        		"Running on OpenCL device..."
	        		);
	        
	        // Wall-clock milliseconds; the OpenCL loop runs first, then the Java loop on identical
	        // data.
	        long startTime = System.currentTimeMillis();
	        
	        for(int i = 0; i < testSize; i++){
	        	gpuGraph.mul(m1s[i], m2s[i]);
	        }
	        
	        totalOpenCLTime += System.currentTimeMillis() - startTime;
	        
	        System.out.println("Done.\nRunning in Java...");
	        
	        startTime = System.currentTimeMillis();
	        
	        for(int i = 0; i < testSize; i++){
	        	g.mul(m1s[i], m2s[i]);
	        }
	        
	        totalJavaTime += System.currentTimeMillis() - startTime;
	        
	        System.out.println("Done.");
	        
	        System.out.println("Total OpenCL processing time: " + Long.toString(totalOpenCLTime) + "ms (" + Double.toString(((double)totalOpenCLTime) / 1000) + "s)");
	        System.out.println("Total Java processing time: " + Long.toString(totalJavaTime) + "ms (" + Double.toString(((double)totalJavaTime) / 1000) + "s)");
	        
	        // Prints true only when the OpenCL total is strictly smaller.
	        System.out.println(Boolean.toString(totalOpenCLTime < totalJavaTime));
	        
	        ////////////////////////CLOSE OPENCL////////////////////////
	        
	        CL.clReleaseCommandQueue(command_queue);
	        CL.clReleaseContext(context);
	        CL.clReleaseDevice(deviceToUse);
		}catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries the byte size first and then the bytes; the last byte is dropped because OpenCL
	 * returns null-terminated strings, and the rest is decoded with the default charset.
	 */
	private static String getString(cl_device_id device, int paramName)
    {
        long size[] = new long[1];
        CL.clGetDeviceInfo(device, paramName, 0, null, size);
        byte buffer[] = new byte[(int)size[0]];
        CL.clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
        return new String(buffer, 0, buffer.length-1);
    }
    /**
     * Same two-step read for platform info.
     */
    private static String getString(cl_platform_id platform, int paramName)
    {
        long size[] = new long[1];
        CL.clGetPlatformInfo(platform, paramName, 0, null, size);
        byte buffer[] = new byte[(int)size[0]];
        CL.clGetPlatformInfo(platform, paramName, buffer.length, Pointer.to(buffer), null);
        return new String(buffer, 0, buffer.length-1);
    }
}
