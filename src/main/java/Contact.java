public class Contact
{
	/* the status is looked up by name in GatewayConnection.statuses */
	
	private int status = 7; // 7 = offline
	public boolean blocked = false;
	public String personalMessage = "";
	public String id;
	public String name;
	public int unread = 0;
	
	public Network network;
	public Group group;
	public TreeRow row;
	
	public final void setStatus(String key)
	{
		status = 1;
		for (int i = 0; i < GatewayConnection.statuses.length; i++)
		{
			if (key.equals(GatewayConnection.statuses[i][0]))
			{
				status = i;
				break;
			}
		}
	}
	
	public final int getStatus()
	{
		return status;
	}
	
	public final String statusText()
	{
		return GatewayConnection.statuses[status][2] + GatewayConnection.statuses[status][1];
	}
	
	public final void markUnread(boolean on)
	{
		// Counter that can go negative. The star shows only while it is above zero.
		unread += (on? 1: -1);
		updateRow();
	}
	
	public final void updateRow()
	{
		// row must already be set. The ContactTree assigns it before calling updateRow().
		row.colour = (blocked || (status == 7)? 0x808080: 0x282828);
		row.prefix = "`itree_nochildren.4/0`" + (blocked? "`idelete`": GatewayConnection.statuses[status][2]) + (unread > 0? "`istar` ": "");
		row.setText(null); // update node icon
	}
}
