/*
 * Base for a Runnable that carries up to eight arguments into its run() method, which a subclass
 * implements and reads back through getParameter. Each constructor calls the one with one fewer
 * argument and then fills the next slot, so arguments land in call order.
 */
package com.elbeno.xbrl.util;

public abstract class RunnableWithParameters implements Runnable
{
	/**
	 * Eight slots match the largest constructor; a two-argument instance holds its values at
	 * indexes 0 and 1, with null in 2 through 7.
	 */
	protected Object parameters[] = new Object[8];
	
	public <T1> RunnableWithParameters(final T1 object1)
	{
		this.parameters[0] = object1;
	}
	
	public <T1, T2> RunnableWithParameters(final T1 object1, final T2 object2)
	{
		this(object1);
		this.parameters[1] = object2;		
	}
	
	public <T1, T2, T3> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3)
	{
		this(object1, object2);
		this.parameters[2] = object3;		
	}
	
	public <T1, T2, T3, T4> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3, final T4 object4)
	{
		this(object1, object2, object3);
		this.parameters[3] = object4;				
	}
	
	public <T1, T2, T3, T4, T5> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3, final T4 object4, final T5 object5)
	{
		this(object1, object2, object3, object4);
		this.parameters[4] = object5;						
	}
	
	public <T1, T2, T3, T4, T5, T6> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3, final T4 object4, final T5 object5, final T6 object6)
	{
		this(object1, object2, object3, object4, object5);
		this.parameters[5] = object6;								
	}
	
	public <T1, T2, T3, T4, T5, T6, T7> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3, final T4 object4, final T5 object5, final T6 object6, final T7 object7)
	{
		this(object1, object2, object3, object4, object5, object6);
		this.parameters[6] = object7;										
	}
	
	public <T1, T2, T3, T4, T5, T6, T7, T8> RunnableWithParameters(final T1 object1, final T2 object2, final T3 object3, final T4 object4, final T5 object5, final T6 object6, final T7 object7, final T8 object8)
	{
		this(object1, object2, object3, object4, object5, object6, object7);
		this.parameters[7] = object8;												
	}
	
	/**
	 * The cast is unchecked and follows the caller's target type, so a mismatch throws
	 * ClassCastException at the call site; an index outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public <T> T getParameter(final int index)
	{
		return (T) parameters[index];
	}
}
