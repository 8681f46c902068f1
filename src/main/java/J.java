public class J
{
	/* the status is looked up by name in F.B */
	
	private int status = 7; // 7 = offline
	public boolean C = false;
	public String B = "";
	public String I;
	public String Z;
	public int equals = 0;
	
	public T D;
	public M F_2;
	public AI J;
	
	public final void I(String a)
	{
		status = 1;
		for (int i = 0; i < F.B.length; i++)
		{
			if (a.equals(F.B[i][0]))
			{
				status = i;
				break;
			}
		}
	}
	
	public final int I()
	{
		return status;
	}
	
	public final String Z()
	{
		return F.B[status][2] + F.B[status][1];
	}
	
	public final void I(boolean a)
	{
		// Counter that can go negative. The star shows only while it is above zero.
		equals += (a? 1: -1);
		C();
	}
	
	public final void C()
	{
		// J must already be set. S assigns it before calling C().
		J.colour = (C || (status == 7)? 0x808080: 0x282828);
		J.prefix = "`itree_nochildren.4/0`" + (C? "`idelete`": F.B[status][2]) + (equals > 0? "`istar` ": "");
		J.setText((String)null); // update node icon
	}
}
