/*
 * Gives every item the same gap of space pixels on all four sides, so adjacent items end up
 * 2*space apart and items at the edge sit space from the list border.
 */
package ua.com.telvolio.gscafe.comp;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridItemOffsetDecoration extends RecyclerView.ItemDecoration {

	private int space;

	public GridItemOffsetDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = space;
		outRect.right = space;
		outRect.bottom = space;
		outRect.top = space;
	}
}
