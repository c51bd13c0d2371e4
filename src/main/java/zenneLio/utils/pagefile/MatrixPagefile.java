/*
 * Declares an empty public class with no fields or methods.
 */
package zenneLio.utils.pagefile;

public class MatrixPagefile
{
	
}
