/*
 * Supplies the cells of a colour-picker grid. Each position shows one drawable resource from
 * accentColors as the background of an inflated accent_dialog_item view, and the grid has as many
 * cells as the array has entries.
 */
package com.motorola.commandcenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

//Draw colors
public class GridViewAdapter extends BaseAdapter {

	private Context context;

	private final int[] accentColors;

	public GridViewAdapter(Context context,
			int[] accentColors) {
		this.context = context;
		this.accentColors = accentColors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled cell is reused instead of inflating a new one. Its background is reassigned
		// on every call, so a recycled cell never keeps the swatch of its previous position.
		if (convertView == null) {

			gridView = inflater.inflate(R.layout.accent_dialog_item, null);
		} else {
			gridView = convertView;
		}

		ImageView color = (ImageView) gridView.findViewById(R.id.color_item);


		Drawable colorDrawable = context.getResources().getDrawable(accentColors[position]);
		color.setBackgroundDrawable(colorDrawable);

		return gridView;
	}

	@Override
	public int getCount() {
		return accentColors.length;
	}

	@Override
	public Object getItem(int position) {
		// No item object or id is provided; only the position identifies a cell.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
