/*
 * Fills a list with one row per caller, taking the name and the phone number for each row from two
 * parallel lists at the same position.
 */
package com.renrero.speaksms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base ArrayAdapter gets only the names list, so the row count follows names; numbers must be
 * at least as long, or getView throws IndexOutOfBoundsException.
 */
public class CallerAdapter extends ArrayAdapter<String> {
	private final Context context;
	List<String> names = new ArrayList<String>();
	List<String> numbers = new ArrayList<String>();

	public CallerAdapter(Context context, List<String> name, List<String> number) {
		super(context, R.layout.calleritem, name);
		this.context = context;
		// The fields keep the caller's list references, so later changes to those lists show up
		// the next time rows are drawn.
		names = name;
		numbers = number;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.calleritem, parent, false);
		TextView textViewName = (TextView) rowView.findViewById(R.id.label_name);
		TextView textViewNumber = (TextView) rowView.findViewById(R.id.label_phone);
		textViewName.setText(names.get(position));
		textViewNumber.setText(numbers.get(position));

		return rowView;
	}
}
