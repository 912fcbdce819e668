/*
 * Draws debug overlays for interactive objects: translucent fills over crossword cells coloured by
 * cell type, a cyan outline around each object and a magenta text label near its top-left corner.
 * drawObjects walks the list and sends only crosswords to drawCrossword, numbering them in order;
 * drawBox is a separate helper for box objects. Both paints are shared and have their colour and
 * text size reset before each draw.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.Box;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class DbgRenderer {
	protected Paint mPaintStroke;
	protected Paint mPaintFill;

	public DbgRenderer(){
		mPaintStroke = new Paint();
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(3);

		mPaintFill = new Paint();
		mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	protected void drawBox(Canvas c, InteractiveObject a_obj, String infoStr){
		c.save();
		
		// The cast fails with ClassCastException for objects that are not a Box.
		Box obj = (Box)a_obj;
		
		// The 0x99 alpha byte keeps the fill translucent so the page underneath stays visible.
		mPaintFill.setColor(0x990000FF);
		c.drawRect(obj.scaledLeft(), obj.scaledTop(), obj.scaledRight(), obj.scaledBottom(), mPaintFill);
		
		mPaintStroke.setColor(0xFF00FFFF);
		c.drawRect(obj.scaledLeft(), obj.scaledTop(), obj.scaledRight(), obj.scaledBottom(), mPaintStroke);		
		
		mPaintFill.setColor(0xFFFF00FF);
		mPaintFill.setTextSize(40);
		// The label sits 20 px right of the left edge with its baseline 40 px below the top.
		c.drawText(infoStr, 20 + obj.scaledLeft(), 20 + 20 + obj.scaledTop(), mPaintFill);
		
		c.restore();
	}
	
	protected void drawCrossword(Canvas c, InteractiveObject a_obj, String infoStr) {
		if(a_obj.getType() == InteractiveObject.TYPE.CROSSWORD){
			c.save();
			
			Crossword obj = (Crossword)a_obj;
			Crossword.Cell[][] cells = obj.getCells();
			Crossword.Cell cell;
			
			for(int i = 0; i < cells.length; i++){
				for(int j = 0; j < cells[i].length; j++){
					cell = cells[i][j];
					// Null entries are holes in the grid and are left undrawn.
					if(cell == null) continue;
					
					switch(cell.getType()){
						// Red marks invalid cells, yellow non-editable and green editable, all
						// translucent.
						case INVALID: mPaintFill.setColor(0x99FF0000); break;
						case NON_EDITABLE: mPaintFill.setColor(0x99FFFF00); break;
						case EDITABLE: mPaintFill.setColor(0x9900FF00); break;
					}

					c.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintFill);
				}
			}
			
			mPaintStroke.setColor(0xFF00FFFF);
			c.drawRect(obj.scaledLeft(), obj.scaledTop(), obj.scaledRight(), obj.scaledBottom(), mPaintStroke);		
			
			mPaintFill.setColor(0xFFFF00FF);
			mPaintFill.setTextSize(40);
			c.drawText(infoStr, 20 + obj.scaledLeft(), 20 + 20 + obj.scaledTop(), mPaintFill);			
			
			c.restore();		
		}
		else throw new IllegalArgumentException();
	}

	public void drawObjects(Canvas c, List<InteractiveObject> objs){
        // Counts crosswords only, so labels read 0, 1, 2... across crosswords even if other object
        // types sit between them in the list.
        int i = 0;
		for(InteractiveObject obj : objs){
			switch(obj.getType()){
				case CROSSWORD:
					drawCrossword(c, obj, Integer.toString(i) + "-" + Crossword.typeToStr(((Crossword)obj).getCrosswordType()));
                    i++;
				break;
			}
		}
	}
}
