/*
 * Converts primitives to and from big-endian byte arrays through a ByteBuffer, which uses that
 * order by default, plus plain casts between char and byte. Each decoding method needs an array of
 * exactly the type's width. A longer one overflows the buffer on put. A shorter one leaves too few
 * bytes after flip, so the get throws.
 */
package zenneLio.utils.math;

import java.nio.ByteBuffer;

public class ByteConverters
{
	public static byte[] intToBytes(int x)
	{
	    ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
	    buff.putInt(x);
	    // flip rewinds to the start so that get copies the four bytes just written; intToBytes(1)
	    // gives 0,0,0,1.
	    buff.flip();
	    byte[] toReturn = new byte[Integer.SIZE/Byte.SIZE];
	    buff.get(toReturn);
	    return toReturn;
	}

	public static int bytesToInt(byte[] b)
	{
	     ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
	     buff.put(b);
	     buff.flip();
	     // Reading back the output of intToBytes gives the original int again.
	     return buff.getInt();
	}		

	public static byte[] longToBytes(long x)
	{
	    ByteBuffer buff = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
	    buff.putLong(x);
	    buff.flip();
	    byte[] toReturn = new byte[Long.SIZE/Byte.SIZE];
	    buff.get(toReturn);
	    return toReturn;
	}
	
	public static long bytesToLong(byte[] b)
	{
	     ByteBuffer buff = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
	     buff.put(b);
	     buff.flip();
	     return buff.getLong();
	}
	
	public static byte[] floatToBytes(float x)
	{
	    ByteBuffer buff = ByteBuffer.allocate(Float.SIZE/Byte.SIZE);
	    buff.putFloat(x);
	    buff.flip();
	    byte[] toReturn = new byte[Float.SIZE/Byte.SIZE];
	    buff.get(toReturn);
	    return toReturn;
	}
	
	public static float bytesToFloat(byte[] b)
	{
	     ByteBuffer buff = ByteBuffer.allocate(Float.SIZE/Byte.SIZE);
	     buff.put(b);
	     buff.flip();
	     return buff.getFloat();
	}
	
	public static byte[] doubleToBytes(double x)
	{
	    ByteBuffer buff = ByteBuffer.allocate(Double.SIZE/Byte.SIZE);
	    buff.putDouble(x);
	    buff.flip();
	    byte[] toReturn = new byte[Double.SIZE/Byte.SIZE];
	    buff.get(toReturn);
	    return toReturn;
	}
	
	public static double bytesToDouble(byte[] b)
	{
	     ByteBuffer buff = ByteBuffer.allocate(Double.SIZE/Byte.SIZE);
	     buff.put(b);
	     buff.flip();
	     return buff.getDouble();
	}
	
	public static byte[] shortToBytes(short x)
	{
	    ByteBuffer buff = ByteBuffer.allocate(Short.SIZE/Byte.SIZE);
	    buff.putShort(x);
	    buff.flip();
	    byte[] toReturn = new byte[Short.SIZE/Byte.SIZE];
	    buff.get(toReturn);
	    return toReturn;
	}

	public static short bytesToShort(byte[] b)
	{
	     ByteBuffer buff = ByteBuffer.allocate(Short.SIZE/Byte.SIZE);
	     buff.put(b);
	     buff.flip();
	     return buff.getShort();
	}
	
	public static byte charToByte(char c)
	{
		// Keeps only the low 8 bits of the char.
		return (byte)c;
	}
	
	public static char byteToChar(byte b)
	{
		// Sign-extends the byte, so byte -23 becomes char 0xFFE9 rather than 0xE9.
		return (char)b;
	}
}
