/*
 * Holds two public string fields, first and second, with no behavior.
 */
package jalnemex.wearwatchfacebuilder.model;

public class StringPair
{
	public String first;
	public String second;
}
