/*
 * Dialog for writing a caption that gathers the text, a size, one of seven preset colors and a
 * top, middle or bottom position. The click handler changes these in fields, and OK passes them to
 * EditorHelper.changeText, asking the ImageUpdater to redraw only when that call returns true.
 * Until resetToDefaults runs, the size field is 0 and both color fields are 0, so it is meant to
 * be called before the dialog is shown.
 */
package nocrop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.mountainreacher.nocropstories.R;

public class InsertTextPopup extends Dialog implements View.OnClickListener{
	
	private EditText input, textSize;
	private EditorHelper editor;
	private ImageUpdater updater;
	private Button bottom, center, top;
	private int textColor;
	private int colorIndex;
	private int textSizeNumber;
	/**
	 * Paint.Align is reused to encode vertical position: LEFT means top, CENTER middle and RIGHT
	 * bottom; it starts as bottom, matching the bold bottom button that resetToDefaults sets.
	 */
	private Align verticalAlign = Align.RIGHT;

	public InsertTextPopup(Context context, EditorHelper editorHelper, final ImageUpdater updater) {
		super(context);
		editor = editorHelper;
		this.updater = updater;
    	setContentView(R.layout.write_label);
		input = (EditText) findViewById(R.id.inputText);
	  	// The font loaded from the app's assets styles only the input field, not the buttons.
	  	Typeface font = Typeface.createFromAsset(context.getAssets(),
	    		  "fonts/SanFranciscoText-Bold.otf");				  
		input.setTypeface(font);
		textSize = (EditText) findViewById(R.id.textSize);
		findViewById(R.id.okInsertText).setOnClickListener(this);
		findViewById(R.id.decreaseSize).setOnClickListener(this);
		findViewById(R.id.increaseSize).setOnClickListener(this);
		top = (Button) findViewById(R.id.topPosition);		
		center = (Button) findViewById(R.id.middlePosition);
		bottom = (Button) findViewById(R.id.bottomPosition);
		top.setOnClickListener(this);
		center.setOnClickListener(this);
		bottom.setOnClickListener(this);
		
		findViewById(R.id.bg_black).setOnClickListener(this);
		findViewById(R.id.bg_white).setOnClickListener(this);
		findViewById(R.id.bg_pink).setOnClickListener(this);
		findViewById(R.id.bg_green).setOnClickListener(this);
		findViewById(R.id.bg_blue).setOnClickListener(this);
		findViewById(R.id.bg_scarlet).setOnClickListener(this);
		findViewById(R.id.bg_orange).setOnClickListener(this);
	}
	
	public void resetToDefaults(){
		this.input.setText("");
		// Index 1 selects the same preset the white button picks, so the preview text and the
		// stored color start from that row.
		changeColor(1);
		this.textSizeNumber = 16;
		this.bottom.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.okInsertText:
                // The dialog closes whether or not changeText accepts the values; only a true
                // result triggers a redraw of the picture.
                if (editor.changeText(input.getText().toString(), textSizeNumber, verticalAlign, textColor, colorIndex)) {
                 	updater.updatePicture();
                }
                InsertTextPopup.this.dismiss();
				break;
			case R.id.increaseSize:
				// The cap is checked before adding, so from the default 16 the size moves in steps
				// of 2 up to 40: 38 becomes 40, and 40 stays 40.
				if(textSizeNumber < 40){
					textSizeNumber += 2;
				}
				textSize.setText(textSizeNumber + "");
				break;
			case R.id.decreaseSize:
				// Same check on the low end: 8 becomes 6, and 6 stays 6.
				if(textSizeNumber > 6){
					textSizeNumber -= 2;
				}
				textSize.setText(textSizeNumber + "");
				break;
			case R.id.bg_black:
				changeColor(0);
				break;
			case R.id.bg_white:
				changeColor(1);
				break;
			case R.id.bg_pink:
				changeColor(2);
				break;
			case R.id.bg_green:
				changeColor(3);
				break;
			case R.id.bg_blue:
				changeColor(4);
				break;
			case R.id.bg_scarlet:
				changeColor(5);
				break;
			case R.id.bg_orange:
				changeColor(6);
				break;
			case R.id.topPosition:
				// Each position button bolds itself and un-bolds the other two, so exactly one
				// looks selected.
				verticalAlign = Align.LEFT;
				top.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				center.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				bottom.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				break;
			case R.id.middlePosition:
				verticalAlign = Align.CENTER;
				top.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				center.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				bottom.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				break;
			case R.id.bottomPosition:
				verticalAlign = Align.RIGHT;
				top.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				center.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				bottom.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				break;
				
		}
		
	}
	
	private void changeColor(int index){
		colorIndex = index;
		// Elements 1 to 3 of the chosen Modified.BG_COLORS row become red, green and blue, and
		// element 0 is not read here; the index is kept too, so changeText receives both the row
		// number and the resulting color.
		textColor = Color.rgb(Modified.BG_COLORS[index][1], Modified.BG_COLORS[index][2], Modified.BG_COLORS[index][3]);
		input.setTextColor(textColor);
	}

}
