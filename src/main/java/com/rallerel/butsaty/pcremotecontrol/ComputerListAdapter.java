/*
 * Feeds the list of discovered computers to an `AdapterView`. `setNodes` swaps in an array
 * snapshot on the UI thread, and `getView` builds each row from that array. The row icon reflects
 * selection, connection state and schema version.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ComputerListAdapter extends BaseAdapter{

	MainActivity activity;
	/**
	 * Static, so it is shared by all instances; each new adapter replaces it with one from its own
	 * activity.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Starts as an empty array, so `getCount` returns 0 before the first `setNodes`.
	 */
	LanNodeInfo nodes[] = new LanNodeInfo[0];
	public LanNodeInfo selectedNode = null;
	public ComputerListAdapter(MainActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Checks run in priority order: the selected node (matched by IP) wins, then a connected node
	 * whose version differs from `MainActivity.schemaVersion`, then connected, then not connected.
	 */
	private int getIconResource(LanNodeInfo node) {
		if (selectedNode!=null && node.ip.equals(selectedNode.ip))
			return R.drawable.computer_active;
		if(node.connected && node.version!=MainActivity.schemaVersion)
		{
			return R.drawable.computer_wrong_version;
		}
		if(node.connected)
			return R.drawable.computer;
		else
			return R.drawable.computer_add;
	}
	/**
	 * An out-of-range position throws `ArrayIndexOutOfBoundsException`.
	 */
	public LanNodeInfo getNode(int pos)
	{
		return nodes[pos];
	}

    /**
     * The list is copied into a new array, so later changes to the list show only after another
     * setNodes call. The copy is taken on the calling thread and swapped in on the UI thread just
     * before the refresh, so this may be called from a scanner thread.
     */
    public void setNodes(List<LanNodeInfo> nodesList) {
        final LanNodeInfo[] snapshot = new LanNodeInfo[nodesList.size()];
        nodesList.toArray(snapshot);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nodes = snapshot;
                notifyDataSetChanged();
            }
        });
    }

    @Override
	public int getCount() {
		return nodes.length;
	}

	@Override
	public Object getItem(int position) {
		return getNode(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class ComputerViewHolder{
			 TextView nameView;
			 TextView groupView;
			 TextView ipView;
			 ImageView iconView;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; `convertView` is not reused.
		ComputerViewHolder viewHolder = new ComputerViewHolder();
		View view = inflater.inflate(R.layout.computer_list_item, null);
		try{
		       viewHolder.nameView = (TextView)view.findViewById(R.id.textViewName);
		       viewHolder.groupView = (TextView)view.findViewById(R.id.textViewGroup);
		       viewHolder.ipView = (TextView)view.findViewById(R.id.textViewIP);
		       viewHolder.iconView=(ImageView) view.findViewById(R.id.imageView1);
		       // A null entry yields a row with every child hidden.
		       if(nodes[position]==null) 
		       {
		    	   System.out.println("####################### Wrong item position ####################");
		    	   viewHolder.nameView.setVisibility(View.GONE);
		    	   viewHolder.groupView.setVisibility(View.GONE);
		    	   viewHolder.ipView.setVisibility(View.GONE);
		    	   viewHolder.iconView.setVisibility(View.GONE);
		    	   return view;
		       }
		       viewHolder.nameView.setText(nodes[position].name);
		       viewHolder.groupView.setText(nodes[position].group);
		       viewHolder.ipView.setText(nodes[position].ip);
		       viewHolder.iconView.setImageResource(getIconResource(nodes[position]));
		       // The group line is hidden when it repeats the name, compared ignoring case.
		       if(viewHolder.nameView.getText().toString().equalsIgnoreCase(viewHolder.groupView.getText().toString()))
		       {
		    	   viewHolder.groupView.setVisibility(View.GONE);
		       }
		}catch(Exception ex){
			// On any exception the row is still returned, filled only as far as it got.
			Log.e("AAAA! Error!!!", ex.getMessage());
			System.out.println(ex);
		}
		return view;
	}
}
