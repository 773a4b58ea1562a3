/*
 * Shows one material thumbnail in the list grid and turns touches on it into taps, long presses or
 * a leftward drag that pulls the material out onto the canvas. setScrollView() must run first to
 * find the child views and create the gesture detector. setActive() binds the cell to a material
 * by index and requests its thumbnail, which arrives through setBitmap(). reset() cancels that
 * request and frees the bitmap. While a drag is open, the cell writes the shared touchTracker and
 * materialOpen fields on PanelMaterial, and up or cancel ends it.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelMaterialListGridCell
    extends KKGridCellView
    implements GestureDetector.OnGestureListener
{
    /**
     * Background view, whose selected state marks the material currently chosen for this category.
     */
    private WeakReference<LinearLayout> backgroundRef;
    private WeakReference<ImageView> imageRef;
    public Bitmap thumbnail;
    public String materialId;
    /**
     * Handle of the pending thumbnail request; 0 means none is pending.
     */
    private int loadToken;
    /**
     * Raw screen position of the last down event, used to measure the drag distance and direction.
     */
    private FloatPoint touchStart = new FloatPoint();
    private GestureDetector gestureDetector;


    public PanelMaterialListGridCell( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    private DrawCanvasView getCanvas()
    {
        return ((PanelMaterialListGrid)this.getGridView()).asScrollView();
    }

    private ThumbLoader getLoader()
    {
        return this.getCanvas().getBaseManager().thumbLoader;
    }

    private PanelMaterialList getGridList()
    {
        return ((PanelMaterialListGrid)this.getGridView()).createShowAnimations();
    }

    private PanelMaterial getMaterial()
    {
        return this.getGridList().getMaterial();
    }

    @Override
    public void recycle()
    {
        Utils.logMessage( "PanelMaterialListGridCell", "destroy(" + this.index + ")" );
        this.reset();
        this.gestureDetector = null;
        super.recycle();
    }

    @Override
    public void setScrollView( KKScrollView scrollView )
    {
        super.setScrollView( scrollView );
        // Child views are looked up here, so reset(), setActive() and setBitmap() need this to
        // have run first.
        LinearLayout background = (LinearLayout)this.findViewById( R.id.cell_bg );
        this.backgroundRef = new WeakReference<>( background );
        ImageView image = (ImageView)this.findViewById( R.id.cell_img );
        this.imageRef = new WeakReference<>( image );
        Context context = this.getCanvas().getActivity().getApplicationContext();
        this.gestureDetector = new GestureDetector( context, this );
    }

    @Override
    public void setActive(boolean active)
    {
        List<MaterialLoader> materials = getGridList().materials;
        // An index past the end of materials leaves the cell's previous state unchanged.
        if( materials != null && this.index < materials.size() )
        {
            MaterialLoader item = materials.get( this.index );
            this.materialId = item.name;
            String path = this.getMaterial().getPath( getGridList().materialType );
            // Only the cell whose name matches the chosen path is shown as selected.
            if( path != null && path.equals( this.materialId ) )
                this.backgroundRef.get().setSelected( true );
            else
                this.backgroundRef.get().setSelected( false );
            if( active )
            {
                // The old request and bitmap are dropped before the new request, so a thumbnail
                // from a previous material is not left in the cell. Updating is toggled on and off
                // around the request through the grid's thumbnail loader.
                this.getGridView().setUpdating( true );
                this.reset();
                this.loadToken = this.getLoader().requestMaterialThumb( this, item );
                this.getGridView().setUpdating( false );
            }
        }
    }

    @Override
    public void reset()
    {
        // Cancels only when a request is pending, then marks none pending.
        if( this.loadToken != 0 )
        {
            this.getLoader().cancelThumbRequest( this.loadToken );
            this.loadToken = 0;
        }
        if( this.thumbnail != null )
        {
            // The bitmap is recycled here, so it must not be used elsewhere after reset.
            this.thumbnail.recycle();
            this.thumbnail = null;
        }

        this.imageRef.get().setImageBitmap( null );
    }

    @Override
    public boolean onDown( MotionEvent e )
    {
        // Returning true lets the detector keep tracking this touch, so taps and long presses are
        // reported.
        return true;
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        return false;
    }

    @Override
    public void onLongPress( MotionEvent e )
    {
        Utils.logMessage( "PanelMaterialListGridCell", "onLongPress" );
        // The grid's scroll is locked before asking the canvas, and unlocked again only if the
        // canvas refuses the material.
        this.getGridView().setScrollLock( true );

        FloatPoint pt = new FloatPoint( e.getRawX(), e.getRawY() );
        // Converts the screen point into canvas-view coordinates, the space touchTracker uses.
        this.getCanvas().screenToView( pt );

        this.getMaterial().touchTracker.set( pt );
        this.getMaterial().materialOpen = this.getCanvas().canSelectMaterial( this.getMaterial(), this.getGridList().materialType, this.materialId );
        if( !this.getMaterial().materialOpen )
            this.getGridView().setScrollLock( false );
    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        return false;
    }

    @Override
    public void onShowPress( MotionEvent e )
    {
        // A short press and a tap both report this material to the canvas.
        this.getCanvas().onTouchMaterialText( this.getMaterial(), this.getGridList().materialType, this.materialId );
    }

    @Override
    public boolean onSingleTapUp( MotionEvent e )
    {
        this.getCanvas().onTouchMaterialText( this.getMaterial(), this.getGridList().materialType, this.materialId );
        return true;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // The raw event is handled here first and then always passed to the gesture detector.
        // Returning true keeps the cell receiving the whole touch stream.
        switch( event.getAction() & MotionEvent.ACTION_MASK )
        {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                this.touchStart.set( event.getRawX(), event.getRawY() );
                break;
            case MotionEvent.ACTION_MOVE:
            {
                float x = event.getRawX();
                float y = event.getRawY();
                FloatPoint pt = new FloatPoint( x, y );
                this.getCanvas().screenToView( pt );
                // Once a drag is open, moves only update the tracked point and skip direction
                // detection.
                if( this.getMaterial().materialOpen )
                {
                    this.getMaterial().touchTracker.set( pt );
                    break;
                }
                float diffX = x - this.touchStart.x;
                float diffY = y - this.touchStart.y;
                // Moves shorter than 4 pixels are ignored; for example, dx=3, dy=2 gives a
                // distance of about 3.6.
                if( Math.sqrt( (double)(diffX * diffX + diffY * diffY) ) >= 4.0D )
                {
                    double rad = Math.atan2( (double)diffY, (double)diffX );
                    // After taking the absolute value, rad runs from 0 to pi and measures the
                    // angle from rightward, whether the move is up or down.
                    if( rad < 0.0D )
                        rad *= -1.0D;
                    Utils.logMessage( "PanelMaterialListGridCell", "dx=" + (int)diffX + ",dy=" + (int)diffY + ",rot=" + (int)(180.0D * rad / 3.141592653589793D) );
                    // A drag mostly to the left starts dragging the material out of the list
                    if( 2.356194490192345D < rad && rad < 3.141592653589793D )
                    {
                        this.getGridView().setScrollLock( true );
                        this.getMaterial().touchTracker.set( pt );
                        this.getMaterial().materialOpen = this.getCanvas().canSelectMaterial( this.getMaterial(), this.getGridList().materialType, this.materialId );
                        if( !this.getMaterial().materialOpen )
                            this.getGridView().setScrollLock( false );
                    }
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting or cancelling ends an open drag and unlocks scrolling.
                if( this.getMaterial().materialOpen )
                {
                    this.getMaterial().materialOpen = false;
                    this.getGridView().setScrollLock( false );
                }
        }

        if( this.gestureDetector != null )
            this.gestureDetector.onTouchEvent( event );

        return true;
    }

    @Override
    public void setBitmap( Bitmap bmp )
    {
        // Kept so reset() can recycle it.
        this.thumbnail = bmp;
        this.imageRef.get().setImageBitmap( bmp );
    }
}
