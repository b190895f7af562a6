/*
 * An abstract vertical row that inflates a shared game layout with a header and a content
 * container that subclasses fill. setGame sets the header's date text and subtitle, tints the
 * header background with the game's colour, and sets the logo.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.obderia.wyniki.R;
import fr.obderia.wyniki.objects.Game;

public abstract class RowGame extends LinearLayout {

    protected LinearLayout mLinearLayoutHeader;
    protected TextView mTextViewTitle;
    protected TextView mTextViewSubtitle;
    /**
     * Subclasses add their own views here after this constructor returns.
     */
    protected LinearLayout mLinearLayoutContent;
	protected ImageView mImageViewLogo;
	
	public RowGame(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.row_bg);
		
		// Getting view from Layout
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.view_row_game, this, true);
		
		// References
		mLinearLayoutHeader = (LinearLayout) findViewById(R.id.linearLayoutHeader);
		mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
		mTextViewSubtitle = (TextView) findViewById(R.id.textViewSubtitle);
        mLinearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);
		mImageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
	}
	
	protected void setGame(Game game) {
		mTextViewTitle.setText(game.getDateAsText());
		
		// The header background must be a GradientDrawable; mutate is called so that recolouring
		// it does not change the shared drawable state of other views that use the same resource.
		GradientDrawable headerBG = (GradientDrawable) mLinearLayoutHeader.getBackground().mutate();
		headerBG.setColor(getContext().getResources().getColor(game.getColor()));
		
		mImageViewLogo.setImageResource(game.getLogo());
		
		// A null subtitle clears the text, so an earlier subtitle does not stay visible.
		if (game.subtitle != null) {
			mTextViewSubtitle.setText(game.subtitle);
		} else {
			mTextViewSubtitle.setText("");
		}
	}
}
