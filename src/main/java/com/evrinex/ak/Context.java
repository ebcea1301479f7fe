package com.evrinex.ak;

// =============================================================================
//
// Contexts provide fine-grained control of the upload/download process.
//
// =============================================================================
public class Context
{
	/**
	 * The native side receives ordinal(), so reordering or inserting values changes what each mode
	 * means there.
	 */
	public enum Mode
	{
		// Shorthand for during/prepare/finish for painting operations.
		InteractionStart,
		InteractionPerform,
		InteractionEnd,
		
		// Self-explanitory shorthand.
		Momentary,
		Const,
		ConstWithRedraw,
		
		// Advanced!
		AppOnly
	}
	
	public void create(Mode mode)
	{
		assert(m_cpp == 0);
		m_cpp = createCpp(mode.ordinal());
	}
	
	/**
	 * m_cpp is not reset here, so create() cannot be called again on this object while assertions
	 * are enabled.
	 */
	public void destroy()
	{
		assert(m_cpp != 0);
		destroyCpp(m_cpp);
	}
	
	private native static long createCpp(int mode);
	private native static void destroyCpp(long cpp);
	
	private long m_cpp = 0;
}
