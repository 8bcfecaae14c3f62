package brabenix.qct.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

import brabenix.AppPreferences;
import brabenix.globalRoutines.GlobalRoutines;
import brabenix.gpxRoutines.TrackPoint;
import brabenix.qct.helpers.PointD;
import brabenix.qct.tileManagement.Tile;
import brabenix.qct.tileManagement.TilesManager;
import brabenix.qct.tileManagement.TilesProvider;
import brabenix.tracklog.MainActivity;

public class QctMapView extends View
{
	public PointD mapViewCenter = new PointD(0,0);
	
	private int viewWidthPixels;
	private int viewHeightPixels;
	
	// Paints used for drawing.
	private Paint fontPaint;
	private final Paint bitmapPaint = new Paint();
	private final Paint trackPaint = new Paint();
	
	// Drawn track extras.
	private Bitmap livePositionMarker;
	private Bitmap oldPositionMarker;
	private Location gpsLocation = null;
	private boolean isOldPosition = false;
	
	// Error message.
	private String errorMessage = null;
	
	// Tile management.
	private TilesProvider tileProvider;
	private TilesManager tileManager;
	
	// Track data.
	private ArrayList<TrackPoint> trackPoints = null;
	
	// Dragging support.
	private Boolean haveDragged = false;
	
	// Zoom and fling management.
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private State state;
	
	// User touch event processing.
	private View.OnTouchListener userTouchListener = null;
	
	private GestureDetector.OnDoubleTapListener doubleTapListener = null;
	
	// Touch coordinates used for drag scrolling.
	private float touchMoveStartX;
	private float touchMoveStartY;
	
	// Drag moving variables.
	private PointF dragMove = null;

	// Constants used when converting between units
	private static final double metresToMiles =  0.000621371192;
	private static final double milesToMetres = 1609.344;
	
	// Used for formatting distances to one decimal place.
	private static final DecimalFormat oneSigDigits = new DecimalFormat("0.#");
	
	// State tracking enumeration.
	private enum State {NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM};

	// The application context.
	private final Context context;
	
	// The parent activity.
	private MainActivity mainActivity;
	
	public QctMapView (final Context context)
	{
		super (context);
		this.context = context;
	}

	public QctMapView (final Context context, final AttributeSet attr)
	{
		super (context, attr);
		this.context = context;
	}

	public void initView (final MainActivity mainActivity, final Point mapViewSize, final TilesProvider tilesProvider, final Bitmap livePositionMarker, final Bitmap oldPositionMarker)
	{
		this.mainActivity = mainActivity;
		this.tileProvider = tilesProvider;
		
		// Record the view dimensions.
		this.viewWidthPixels = mapViewSize.x;
		this.viewHeightPixels = mapViewSize.y;
		
		// Record the position marker bitmaps for use.
		this.livePositionMarker = livePositionMarker;
		this.oldPositionMarker = oldPositionMarker;
		
		// We need one of these to manage the conversions.
		this.tileManager = new TilesManager (context, tilesProvider, this.viewWidthPixels, this.viewHeightPixels);
		
		initPaints();
        fetchTiles(true);
        
        mScaleDetector = new ScaleGestureDetector (context, new ScaleListener());
        mGestureDetector = new GestureDetector (context, new GestureListener());
        setState(State.NONE);
        
        // Touch events are handled by the private listener, which passes them on to any listener
        // set through setOnTouchListener.
        super.setOnTouchListener (new PrivateOnTouchListener());
	}

	/**
	 * This does not replace the installed PrivateOnTouchListener. The given listener is called
	 * after the view's own drag and gesture handling.
	 */
	@Override
	public void setOnTouchListener (View.OnTouchListener listener)
	{
		// Record the user touch listener.
		this.userTouchListener = listener;
	}
	
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// Layout specs are ignored. The size comes from initView, so the view measures 0x0 before
		// initView is called.
		setMeasuredDimension (this.viewWidthPixels, this.viewHeightPixels);
	}

	
	public void onDestroy()
	{
		// tileProvider is null until initView has been called.
		if (tileProvider != null)
			tileProvider.clearTiles();
	}

	
	private void setState (final State state)
	{
		this.state = state;
	}
	
	
	private void initPaints()
	{
		this.fontPaint = new Paint();
		this.fontPaint.setColor (Color.WHITE);
		this.fontPaint.setTextSize (40);
		
		this.trackPaint.setColor (GlobalRoutines.convertColour(AppPreferences.trackColour()));
		
		this.trackPaint.setStrokeWidth ((int)AppPreferences.trackWidth());
		
		// Opacity is a percentage mapped to 0-255. For example, 50 gives round(127.5) = 128.
		int paintAlpha = Math.round((float)AppPreferences.trackOpacity() / 100.0f * 255.0f);
		this.trackPaint.setAlpha(paintAlpha);
		this.trackPaint.setStyle (Paint.Style.STROKE);
		this.trackPaint.setAntiAlias (true);
	}

	
	private void fetchTiles (final boolean cacheTiles)
	{
		// Check that we have an actual location to be displayed.
		if ((mapViewCenter.lng == 0) && (mapViewCenter.lat == 0))
			return;

		// Establish the region of the map to be displayed.
		this.tileManager.setMapViewCenter (mapViewCenter.lng, mapViewCenter.lat);
		Rect visibleRegion = this.tileManager.getVisibleRegion();
		
		if (cacheTiles)
		{
			// Select the tiles we need to fetch to fulfil the region to be displayed.
			this.tileProvider.fetchTiles (visibleRegion);
		}
	}

	
	@Override
	protected void onDraw (Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Clear the canvas.
		canvas.drawColor (Color.GRAY);

		// Check if we need to display an error message.
		if ((errorMessage != null) && !errorMessage.isEmpty())
		{
			this.drawMessage (canvas, errorMessage);
			return;
		}
		
		// Draw the tiles in the image cache.
		drawTiles (canvas);

		// Any GPS location points to be displayed?
		if (gpsLocation != null)
			// Draw the most recent GPS location if known.
			drawMarker (canvas, gpsLocation.getLongitude(), gpsLocation.getLatitude(), true);
			
		// Are there any trackPoints to be displayed?
		if (trackPoints != null)
			// Draw the selected trackPoints data if available.
			drawTrack (canvas, trackPoints);

		// Draw the scale bar.
		drawScale (canvas);
	}

	
	private void drawTiles (final Canvas canvas)
	{
		// Get the offset from left and top of the image to be drawn into the quadrant.
		PointD offset = this.tileManager.qctOffset();

		// Establish the tile size we are using at the moment.
		int displayTileSize = this.tileManager.displayTileSize();
		
		for (Tile tile : this.tileProvider.getTiles().values())
		{
			// Convert the tile x and y to device pixels.
			double tileScreenX = tile.x * displayTileSize;
			double tileScreenY = tile.y * displayTileSize;

			// Modify the tile pixel coordinates accordingly.
			tileScreenX = tileScreenX - offset.lng;
			tileScreenY = tileScreenY - offset.lat;

			// Are we currently dragging?
			if (dragMove != null)
			{
				// Apply the drag adjustment to the bitmap position.
				tileScreenX = (long)(tileScreenX + dragMove.x);
				tileScreenY = (long)(tileScreenY + dragMove.y);
			}
			
			// Do we have a tile image available?
			if (tile.img != null)
			{
				// Draw the tile. This algorithm allows for the possibility that the tile to be displayed is not the same size
				// as the tile image provided.
				Rect source = new Rect (0, 0, this.tileProvider.baseTileSize(), this.tileProvider.baseTileSize()); 
				Rect dest = new Rect ((int)tileScreenX, (int)tileScreenY, (int)tileScreenX + displayTileSize, (int)tileScreenY + displayTileSize);
				canvas.drawBitmap (tile.img, source, dest, null);
			}
		}
	}

	
	private void drawTrack (Canvas canvas, ArrayList<TrackPoint> trackPoints)
	{
		Path path = new Path();
		
		// Calculate whether the current tile size is being displayed at greater than the base tile size.
		int displayTileSize = this.tileManager.displayTileSize();
		int baseTileSize = this.tileProvider.baseTileSize();

		// The stroke is scaled with the tile magnification. Display 512 with base 256 gives a
		// factor of 2, so a width of 3 is drawn as 6.
		if (displayTileSize > baseTileSize)
		{
			// The base tile is magnified but the drawing line width is not, so we must adjust
			// the line width proportionately.
			float magFactor = (float)displayTileSize / (float)baseTileSize;
			int trackWidth = (int)((float)AppPreferences.trackWidth() * magFactor);
			this.trackPaint.setStrokeWidth (trackWidth);
		}
		else
		{
			// We can use the track width as set by the user.
			this.trackPaint.setStrokeWidth ((int)AppPreferences.trackWidth());
		}

		// Iterate through the track points and draw the path.
		int pointCount = 0;
		final int maxPoints = 9999;	

		Point prevPoint = null;
		Point prevLinePoint = null;
		Point currpoint = null;
		Point screenSize = new Point (this.viewWidthPixels, this.viewHeightPixels);
		
		// Segments wholly off screen become moveTo calls, so the path never draws them but stays
		// positioned for the next visible segment. Only lineTo calls count toward maxPoints.
		for (int i = 0; i < trackPoints.size(); i++)
		{
			// Store the previous point.
			prevPoint = currpoint;
			
			// Convert the point long/lat to screen pixels.
			double lat = trackPoints.get(i).latLng().getLat();
			double lng = trackPoints.get(i).latLng().getLng();
			currpoint = this.tileManager.longLatToScreenPixel (lng, lat);
			
			if (dragMove != null)
			{
				// Adjust to compensate for any panning operation. 
				currpoint.x += dragMove.x;
				currpoint.y += dragMove.y;
			}
			
			// Is this the first point we are drawing?
			if (i == 0)
			{
				// Yes, move the path starting point to it.
				path.moveTo (currpoint.x, currpoint.y);
				prevPoint = currpoint;
				prevLinePoint = currpoint;
			}
			else
			{
				// No it isn't, so does the line from the previous point to the current point
				// cross the visible screen area?
				if (lineCrossesScreen (prevPoint, currpoint, screenSize))
				{
					// Yes it does, so is the previous line point not the same as the previous point?
					if (prevLinePoint != prevPoint)
					{
						if (++pointCount < maxPoints)
						{
							// Draw to the current point.
							path.lineTo (currpoint.x, currpoint.y);
							prevLinePoint = currpoint;
						}
					}
					
					// We don't want to draw too many lines, so have we reached the limit?
					if (++pointCount < maxPoints)
					{
						// No we haven't, so draw to point..
						path.lineTo (currpoint.x, currpoint.y);
						prevLinePoint = currpoint;
					}
				}
				else
					// We don't want to draw on the canvas as it won't be visible.
					// Just move the path that would draw it to the current point.
					path.moveTo (currpoint.x, currpoint.y);	
			}
		}

		// Draw the path on canvas.
		canvas.drawPath (path, trackPaint);
		path.reset();
	}
	
	
	/**
	 * Returns false when both ends lie beyond the same screen edge; a point exactly on an edge
	 * counts as outside. Otherwise a vertical line crosses the screen, and any other is tested where
	 * its extension meets each of the four edges.
	 */
	public boolean lineCrossesScreen (final Point p1, final Point p2, final Point screenSize)
	{
		// Check if the line is totally left, right, above or below the visible screen.
		if (((p1.x <= 0) && (p2.x <= 0)) ||
			((p1.y <= 0) && (p2.y <= 0)) ||
			((p1.x >= screenSize.x) && (p2.x >= screenSize.x)) ||
			((p1.y >= screenSize.y) && (p2.y >= screenSize.y)))
			return false;
		
		float grad;
		
		// Is the line vertical?
		if ((p2.x - p1.x) != 0)
			// No it isn't, calculate the gradient of the line from the previous point to the next point.
			grad = (float)(p2.y - p1.y) / (float)(p2.x - p1.x);
		else
			// Yes, and the tests above leave it within the screen's width and spanning some of its height.
			return true;
		
		// Does the line cross the left edge of the screen?
		float y = -p1.x * grad + p1.y;
		if ((y > 0) && (y < screenSize.y))
			// Yes it does.
			return true;
		
		// Does the line cross the right edge of the screen?
		y = ((screenSize.x - p1.x) * grad) + p1.y;
		if ((y > 0) && (y < screenSize.y))
			// Yes it does.
			return true;
		
		// Does the line cross the top edge of the screen?
		float x = (-p1.y / grad) + p1.x;
		if ((x > 0) && (x < screenSize.x))
			// Yes it does.
			return true;
		
		// Does the line cross the bottom edge of the screen?
		x = ((screenSize.y - p1.y) / grad) + p1.x;
		if ((x > 0) && (x < screenSize.x))
			// Yes it does.
			return true;
		
		// If we make it to here the line does not cross the screen.
		return false;
	}
	
	
	private void drawMarker (Canvas canvas, double longitude, double latitude, boolean posMarker)
	{
		Point markerPos = this.tileManager.longLatToScreenPixel(longitude, latitude);

		if (dragMove != null)
		{
			// Apply the drag adjustment to the bitmap position.
			markerPos.x += dragMove.x;
			markerPos.y += dragMove.y;
		}

		Bitmap markerSymbol = null;

		if (posMarker)
		{
			// Are we drawing a live GPS position or an old GPS position?
			markerSymbol = this.livePositionMarker;
			// The old-position marker takes precedence over the live marker whenever isOldPosition
			// is set.
			if (this.isOldPosition) markerSymbol = this.oldPositionMarker;
			
			// Draw marker centered around Lat, Long position.
			canvas.drawBitmap (markerSymbol, markerPos.x-(markerSymbol.getWidth()/2.0f), markerPos.y-(markerSymbol.getHeight()/2.0f), this.bitmapPaint);
		}
	}

	
	private void drawMessage (final Canvas canvas, final String message)
	{
		final int leftMargin = 20;
		final int lineHeight = 20;
		int pen = 5;
	
		canvas.drawText (message, leftMargin, lineHeight * pen, fontPaint);
	}

	
	private void drawScale (final Canvas canvas)
	{
		// A zero tile width means no tile data is loaded yet, so no scale can be computed.
		if (this.tileProvider.tileWidthMetres() == 0)
			// Don't attempt to draw scale if we've no tile data.
			return;
		
    	int sWidth = 0, sLeft = 0, sTop = 0, i = 0;
    	int sBars = 0;
    	final int sMargin = 20;
    	// This is densityDpi / 10. At 480 dpi it gives 48, which is also used as the label text
    	// size.
    	final int sThickness = this.getDisplayDensity() / 10;
    	
    	// Calculate the scale bar width and left pos
        Paint text = new Paint();
        Paint whitePaint = new Paint();
        Paint blackPaint = new Paint();
        Paint linePaint = new Paint();
        Rect rect = new Rect();
        Rect outline = new Rect();
        Rect bgRect = new Rect();
        
        text.setColor(Color.argb (0xFF, 0, 0, 0));
        text.setTextSize(sThickness);
        text.setFakeBoldText(true);
        text.setAntiAlias(true);
        
        whitePaint.setColor(Color.argb (0xFF, 0xD0, 0xD0, 0xD0));
        blackPaint.setColor(Color.argb (0xFF, 0, 0, 0));
        linePaint.setColor(Color.argb (0xFF, 0, 0, 0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
		
        boolean useMetricUnits = AppPreferences.metricDistanceUnits();
        
    	// Max width of the rect in meters 80%
    	int wMax = (int)Math.floor(this.tileManager.viewWidthMetres * 0.8);

    	// Max width of the rect in miles.
    	double wMaxMiles = Math.floor(this.tileManager.viewWidthMetres * 0.8) * metresToMiles;
	    	
    	// Length in metres represented by each bar.
    	int wUnitBasic;
    	if (useMetricUnits)
    	{
			if (wMax > 1000000)
			{
				wMax = 1000000;
				wUnitBasic = 100000;
			}
	    	else if (wMax > 500000)
	    	{
	    		wMax = 500000;
	    		wUnitBasic = 50000;
	    	}
	    	else if (wMax > 200000)
	    	{
	    		wMax = 200000;
	    		wUnitBasic = 20000;
	    	}
	    	else if (wMax > 100000)
	    	{
	    		wMax = 100000;
	    		wUnitBasic = 10000;
	    	}
	    	else if (wMax > 50000)
	    	{
	    		wMax = 50000;
	    		wUnitBasic = 10000;
	    	}
	    	else if (wMax > 20000)
	    	{
	    		wMax = 20000;
	    		wUnitBasic = 2000;
	    	}
	    	else if (wMax > 10000)
	    	{
	    		wMax = 10000;
	    		wUnitBasic = 1000;
	    	}
	    	else if (wMax > 3000)
	    	{
	    		wMax = 3000;
	    		wUnitBasic = 1000;
	    	}
	    	else if (wMax > 2001)
	    	{
	    		wMax = 2000;
	    		wUnitBasic = 1000;
	    	}
	    	else if (wMax > 1001)
	    	{
	    		wMax = 1000;
	    		wUnitBasic = 500;
	    	}
	    	else if (wMax > 701)
	    	{
	    		wMax = 700;
	    		wUnitBasic = 100;
	    	}
	    	else if (wMax > 501)
	    	{
	    		wMax = 500;
	    		wUnitBasic = 100;
	    	}
	    	else if (wMax > 401)
	    	{
	    		wMax = 400;
	    		wUnitBasic = 100;
	    	}
	    	else if (wMax > 301)
	    	{
	    		wMax = 300;
	    		wUnitBasic = 100;
	    	}
	    	else if (wMax > 201)
	    	{
	    		wMax = 200;
	    		wUnitBasic = 100;
	    	}
	    	else
	    	{
	    		wMax = 100;
	    		wUnitBasic = 50;
	    	}
	    	
	    	sBars = wMax / wUnitBasic;
    	}
    	else if (wMaxMiles >= 2.0)
    	{
    		// If we can, make each rectangle represent one mile.
    		wMaxMiles = Math.floor(wMaxMiles);
    		// This is milesToMetres truncated. The values 804 and 160 are its half and tenth.
    		wUnitBasic = 1609;
    		sBars = (int)wMaxMiles;
    	}
    	else if (wMaxMiles >= 1.0)
    	{
    		// Otherwise make each rectangle represent one half mile.
    		wMaxMiles = Math.floor(wMaxMiles);
    		wUnitBasic = 804;
    		sBars = (int)(wMaxMiles * 2.0);
    	}
    	else
    	{
    		// Otherwise make each rectangle represent one tenth of a mile.  
    		wMaxMiles = Math.floor(wMaxMiles * 10.0) / 10.0;
    		wUnitBasic = 160;
    		sBars = (int)(10.0 * wMaxMiles);
    	}

    	// Calc width for each bar rect
    	double factor = wUnitBasic / this.tileManager.viewWidthMetres;
    	sWidth = (int)(this.viewWidthPixels * factor);

    	// Adjust height for the bottom info bar depending in sdk version.
    	int iShiftForBottomBar = 50;
    	// Window insets are used only on SDK 29 and later, and only when MainActivity has recorded
    	// them.
    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (MainActivity.insets != null))
    		iShiftForBottomBar = MainActivity.insets.bottom + 70;
    		
    	// Calculate the left position.
    	sLeft = this.viewWidthPixels - (sWidth * sBars) - sMargin;

    	// Calculate the top position.
    	sTop = this.viewHeightPixels * 19 / 20 + this.viewHeightPixels / 100 - iShiftForBottomBar;

    	// Draw the dark colored rectangles.
    	rect.top = sTop;
    	rect.bottom = this.viewHeightPixels * 39 / 40 + this.viewHeightPixels / 100 - iShiftForBottomBar;
    	rect.left = sLeft;
    	outline.left = sLeft;
    	outline.bottom = sTop;
    	// The label box sits directly above the bars and is text size plus 10 pixels tall.
    	outline.top = outline.bottom - (int)(text.getTextSize() + 10);
    	
    	for (i = 0; i < sBars; i++)
    	{
    		rect.right = rect.left + sWidth;
    		
    		if (i%2 == 0)
    			canvas.drawRect(rect, blackPaint);
    		else
    			canvas.drawRect(rect, whitePaint);
    		
    		rect.left = rect.left + sWidth;
    	}
    	
    	// Draw the units.
    	String units;
    	if (useMetricUnits)
    	{
        	// Which units should we display?
        	if (wMax > 999)
        		units = (int)(wMax / 1000) + " km";
        	else
        		units = wMax + " m";
    	}
    	else
    	{
	    	if (wMaxMiles >= 1.0)
	    		units = wMaxMiles + " miles";
	    	else
	    		// Fractions of a mile are shown to one decimal place.
	    		units = oneSigDigits.format(wMaxMiles) + " miles";
    	}

    	outline.right = rect.right;
    	bgRect.set(outline);
    	canvas.drawRect(outline, whitePaint);
    	canvas.drawText(units, sLeft, outline.bottom-5, text);
    	canvas.drawRect(outline, linePaint);
    	outline.bottom = rect.bottom;
    	canvas.drawRect(outline, linePaint);
    }
	
    
	// Used to draw the current visible sector of ths device map. This can be called externally when necessary.
	public void refresh()
	{
		this.fetchTiles (true);
		this.invalidate();
	}
	
	
	// Restarts the tile provider.
	public void restart()
	{
		tileProvider.restart();
	}
	
    
    // Zooms (and does not fetch new tiles).
	public void zoomIn (int tsize)
	{
        // The map is redrawn only if the tile size actually changed. No tiles are fetched when
        // zooming in.
        if (this.tileManager.incTileSize (tsize)) 
        	onMapZoomChanged (false);
	}
	
	
	// Zooms (and possibly fetches new tiles if required)
	public void zoomOut (int tsize, boolean auto)
	{
        if (this.tileManager.reduceTileSize (tsize))
        	onMapZoomChanged (auto);
	}

	
	private void onMapZoomChanged (boolean auto)
	{
		if (auto)
			// Auto-fetch new tiles as needed.
			fetchTiles (true);

		// Show the zoom.
		this.invalidate();
	}

	
	public Boolean dragged()
	{
		return this.haveDragged;
	}

	
	public void resetDragged()
	{
		this.haveDragged = false;
	}

	
	public void setMapViewCenter (double longitude, double latitude)
	{
		mapViewCenter.lng = longitude;
		mapViewCenter.lat = latitude;
		
		// Record the map center to preferences immediately.
		AppPreferences.setMapLoc (new PointD(longitude, latitude));
	}

	
	public void setMapViewCenterD (final PointD newLocation)
	{
		// This keeps the caller's object rather than copying it, so later changes to newLocation
		// move the centre. setMapViewCenter instead updates the existing object.
		this.mapViewCenter = newLocation;
		
		// Record the map center to preferences immediately.
		AppPreferences.setMapLoc (newLocation);
	}

	
	public void clearGpsLocation()
	{
		this.gpsLocation = null;
	}

	
	public void setGpsLocation (final Location location)
	{
		setGpsLocation (location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy());
	}
	
	
	public void setGpsLocation (double longitude, double latitude, double altitude, float accuracy)
	{
		// Create a new GPS location if none exists yet.
		if (this.gpsLocation == null)
			this.gpsLocation = new Location("");
		
		this.gpsLocation.setLongitude(longitude);
		this.gpsLocation.setLatitude(latitude);
		this.gpsLocation.setAltitude(altitude);
		this.gpsLocation.setAccuracy(accuracy);
	}
	
	
	public void setTrack (final ArrayList<TrackPoint> points, final int color, final int opacity)
	{
		// The list is kept by reference and drawn on the next onDraw. This method does not
		// invalidate the view.
		this.trackPoints = points;
		this.trackPaint.setColor(color);
		int paintAlpha = Math.round((float)opacity / 100.0f * 255.0f);
		this.trackPaint.setAlpha(paintAlpha);
	}

	
	public TilesProvider tileProvider()
	{
		return tileProvider;
	}

	
	private int getDisplayDensity()
	{
	    DisplayMetrics metrics = new DisplayMetrics();
		int sdkVersion = Build.VERSION.SDK_INT;
		// mainActivity is set in initView, so this must not be called before initView.
		MainActivity activity = this.mainActivity;

		// Get the density of the device.
		if (sdkVersion >= Build.VERSION_CODES.R)
			metrics = activity.getResources().getDisplayMetrics();
		else
			// This is the old deprecated method of getting the display metrics.
			activity.getWindowManager().getDefaultDisplay().getMetrics (metrics);
		
	    return metrics.densityDpi;
	}
    
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        private boolean zoomIn = false;

        @Override
        public boolean onScaleBegin (ScaleGestureDetector detector)
        {
            // A drag that the pinch interrupts is dropped, so its offset is neither drawn nor
            // applied by a later tap.
            dragMove = null;
            setState (State.ZOOM);
            
            return true;
        }

        @Override
        public boolean onScale (ScaleGestureDetector detector)
        {
            // Each scale callback steps the tile size by a fixed 5, whatever the size of the
            // factor. Zooming out here does not fetch tiles.
            if (detector.getScaleFactor() < 1)
            {
                zoomIn = false;
                zoomOut (5, false);
            }
            else
            {
                zoomIn = true;
                zoomIn (5);
            }
            
            return true;
        }

        @Override
        public void onScaleEnd (ScaleGestureDetector detector)
        {
        	// Fetch the tiles and redraw if zooming out.
            if (!zoomIn)
            {
                fetchTiles (true);
                invalidate();
            }
            
            super.onScaleEnd (detector);

            setState (State.NONE);
        }
    }

    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onSingleTapConfirmed (MotionEvent e)
        {

            // Without a double-tap listener, a confirmed single tap falls back to a normal click.
            return doubleTapListener != null ? doubleTapListener.onSingleTapConfirmed(e) : performClick();
        }

        @Override
        public void onLongPress (MotionEvent e)
        {
            performLongClick();
        }

        @Override
        public boolean onDoubleTap (MotionEvent e)
        {
            // When state is NONE, the double tap is reported as consumed whatever the listener
            // returned.
            boolean consumed = doubleTapListener != null ? doubleTapListener.onDoubleTap(e) : false;
            
            if (state == State.NONE)
            	consumed = true;
            
            return consumed;
        }

        @Override
        public boolean onDoubleTapEvent (MotionEvent e)
        {
            return doubleTapListener != null ? doubleTapListener.onDoubleTapEvent(e) : false;
        }
    }
	
    
    
	// Private OnTouch handler.
	private class PrivateOnTouchListener implements View.OnTouchListener
	{
	    private final PointF last = new PointF();

	    @Override
	    public boolean onTouch (View v, MotionEvent event)
	    {
	        if (mScaleDetector != null)
	            mScaleDetector.onTouchEvent (event);
	        
	        if (mGestureDetector != null)
	            mGestureDetector.onTouchEvent (event);
	        
	        try
	        {
		        PointF curr = new PointF (event.getRawX(), event.getRawY());
		        // While a pinch is in ZOOM state, moves are ignored, so pinching never pans the
		        // map. Both detectors still see every event first.
		        if ((state == State.NONE) || (state == State.DRAG) || (state == State.FLING))
		        {
		        	switch (event.getAction())
		            {
			            case MotionEvent.ACTION_DOWN:
			            	// Start dragging.
			            	last.set (curr);
			            	setState (State.DRAG);
			            	break;
			            	
			            case MotionEvent.ACTION_MOVE:
			            	if (state == State.DRAG)
			            	{
			            		// The delta is measured from the ACTION_DOWN position, since last
			            		// is set only there. dragMove is therefore the total offset of the
			            		// whole drag, not the step since the previous move.
			            		float deltaX = curr.x - last.x;
			            		float deltaY = curr.y - last.y;
			            		dragMove = new PointF (deltaX, deltaY);
			            		invalidate();
			            	}
			            	break;
			            	
			            case MotionEvent.ACTION_UP:
			            case MotionEvent.ACTION_POINTER_UP:
			            	if (state == State.DRAG)
			            	{
			            		haveDragged = true;
			            		
			            		// Calculate the new map view center.
			            		PointD newLocation = tileManager.moveMapViewCenterByPixel (dragMove);
			            		
			            		// Save the new location as the center of the map.
			            		setMapViewCenterD (newLocation);
			            		
			            		// Reset the drag offset.
			            		dragMove = null;

			            		// Get the new tiles according to the current location.
			            		fetchTiles (true);

			            		// Redraw the canvas.
			            		invalidate();
			            	}
			            	setState (State.NONE);
			            	break;
		            }
		        }

	        	// Pass the event on to any user touch listener.
		        if (userTouchListener != null)
		            userTouchListener.onTouch (v, event); 
	        }
	        catch (Exception e)
	        {}

	        // Every event is reported as consumed. Any exception is swallowed, and the user
	        // listener's return value is ignored.
	        return true;
	    }
	}    
}

// END CLASS.
