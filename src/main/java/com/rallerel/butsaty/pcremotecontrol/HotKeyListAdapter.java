/*
 * Adapts the user's hot keys to a list view and supports an edit mode. In edit mode each row shows
 * a spinning delete icon. Tapping that icon removes the hot key both from persistent storage and
 * from the list in memory. `toggleEditMode`, `disableEditMode` and `setHotKeys` all trigger a
 * redraw.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HotKeyListAdapter extends BaseAdapter {

	boolean editMode = false;
	MainActivity activity;
    /**
     * `setHotKeys` stores the caller's list itself, so deletions in `getView` also remove entries
     * from that same list.
     */
    List<HotKey> hotKeys = new ArrayList<HotKey>();
	static LayoutInflater inflater = null;
	public HotKeyListAdapter(MainActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Every hot key currently gets the same icon.
	 */
	private int getIconResource(HotKey hotKey) {
		return R.drawable.full_screen;
	}
    private void startRotation(ImageView imageView)
    {
        imageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
    }
    private void stopRotation(ImageView imageView)
    {
        imageView.clearAnimation();
    }


    public HotKey getHotKey(int pos)
	{
		return hotKeys.get(pos);
	}
    public void toggleEditMode()
    {
    	editMode = !editMode;
    	notifyDataSetChanged();
    }
    /**
     * The list is replaced on the calling thread, while the redraw is posted to the UI thread.
     */
    public void setHotKeys(List<HotKey> listHotKeys) {
    	hotKeys = listHotKeys;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    public void disableEditMode() {
		editMode = false;
		notifyDataSetChanged();
	}
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		return hotKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return getHotKey(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class HotKeyViewHolder{
			 TextView nameView;
			 ImageView iconView;
			 ImageView deleteView;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; `convertView` is not reused.
		HotKeyViewHolder viewHolder = new HotKeyViewHolder();
		View view = inflater.inflate(R.layout.hotkey_list_item, null);
		try{
		       viewHolder.nameView = (TextView)view.findViewById(R.id.textViewName);
		       viewHolder.iconView=(ImageView) view.findViewById(R.id.imageView1);
		       viewHolder.deleteView = (ImageView)view.findViewById(R.id.imageViewDel);
		       
		       if(hotKeys.get(position)==null) 
		       {
		    	   System.out.println("####################### Wrong item position ####################");
		    	   viewHolder.nameView.setVisibility(View.GONE);
		    	   viewHolder.iconView.setVisibility(View.GONE);
		    	   viewHolder.deleteView.setVisibility(View.GONE);
		    	   return view;
		       }
		       viewHolder.nameView.setText(hotKeys.get(position).name);
		       viewHolder.iconView.setImageResource(getIconResource(hotKeys.get(position)));
		       // The position is captured when the row is built. The entry is removed from storage
		       // first, then from the list, and the redraw rebuilds every row with new positions.
		       viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					HotKey hotKey = hotKeys.get(position);
                    MainActivity.instance.hotKeyStorage.deleteHotKey(hotKey);
					hotKeys.remove(position);  
					notifyDataSetChanged();
				}
		       });
		       // `INVISIBLE` rather than `GONE` keeps the icon's space, so rows keep the same
		       // layout in both modes. The animation is cleared so a hidden icon does not keep
		       // spinning.
		       if(editMode)
		       {
		    	   viewHolder.deleteView.setVisibility(View.VISIBLE);
		    	   startRotation(viewHolder.deleteView);
		       }
		       else
		       {
		    	   viewHolder.deleteView.setVisibility(View.INVISIBLE);
		    	   stopRotation(viewHolder.deleteView);
		       }
		}catch(Exception ex){
			Log.e("AAAA! Error!!!", ex.getMessage());
			System.out.println(ex);
		}
		return view;
	}

}
