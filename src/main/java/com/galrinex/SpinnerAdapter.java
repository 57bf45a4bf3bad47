/*
 * Adapter that shows a list of strings in a Spinner. The closed spinner shows the plain text at
 * size 18. Dropdown rows get padding and alternate between two caller-supplied background colors,
 * starting with color1 at position 0. Each item's id is its position.
 */
package com.galrinex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerAdapter extends BaseAdapter
{

	Context context;
	ArrayList<String> liste;
	int color1,color2;

	public SpinnerAdapter(Context mcontext, ArrayList<String> mliste, int color1, int color2)
	{

		this.context = mcontext;
		this.liste = mliste;
		this.color1 = color1;
		this.color2 = color2;
	}

	@Override
	public int getCount()
	{
		return liste.size();
	}

	@Override
	public Object getItem(int position)
	{
		return liste.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// convertView is ignored, so a new row is inflated on every call.
		View view = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		TextView tv = view.findViewById(android.R.id.text1);
		tv.setTextSize(18);
		tv.setText(liste.get(position));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		TextView tv = view.findViewById(android.R.id.text1);
		// Even positions (0, 2, 4) get color1 and odd positions get color2, giving striped rows.
		if (position % 2 == 0)
		{
			tv.setBackgroundColor(color1);

		} else
		{
			tv.setBackgroundColor(color2);
		}
		tv.setTextSize(18);
		tv.setPadding(15, 30, 15, 30);
		tv.setText(liste.get(position));
		return view;
	}
}
