/*
 * Draws a Wear watch face by inflating a layout into a fixed-size container, letting a
 * LayerRenderer fill it for the current time, rendering that container to a bitmap and drawing the
 * bitmap through a wrapper view sized to the surface. The current model, the progress flag and the
 * phone-disconnected flag are static, so other components can push a new model or progress state
 * through setWatchface and setProgressShown. Each of these calls invalidates the single static
 * engine if one exists. When no model is in memory, onCreateEngine restores the saved
 * "CurrentWatchface.watchface" file; if none loads, it starts a node listener so the empty screen
 * can report a disconnected phone. TickHandler redraws every 100 ms while the face is visible and
 * not ambient, and onTimeTick redraws in ambient mode.
 */
package jalnemex.wearwatchfacebuilder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.wearable.Node;

import app.watchface.WatchfaceUtils;
import app.watchface.LayerRenderer;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;
import app.watchface.time.WatchCalendar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;

import rocketstartups.wearshared.WearClient;
import rocketstartups.wearshared.WearDataClient;

public class BuilderWatchFaceService extends CanvasWatchFaceService
{
		private static final String	TAG					= BuilderWatchFaceService.class.getCanonicalName();

		private static Watchface	watchface			= null;
		private static boolean		progressShown		= false;
		private static boolean		mobileDisconnected	= false;

		/**
		 * Disconnects the connect listener first, even when the model is null. A non-null model
		 * then becomes the shared current face and is saved as "CurrentWatchface" so that
		 * onCreateEngine can restore it later, and the engine redraws. A null model leaves the
		 * current face unchanged.
		 */
		public static void setWatchface(Context context, Watchface watchface)
		{
				if (connectListener != null) {
						Log.d(TAG, "Disconnecting connect listener.");
						connectListener.disconnect();
				}
				if (watchface != null) {
						BuilderWatchFaceService.watchface = watchface;

						Log.i(TAG, "watchface " + BuilderWatchFaceService.watchface + " successfully set.");

						// A failed save is only logged; the in-memory face stays set and still
						// draws.
						try {
								Watchface2.create(context, watchface).saveAs(context, Context.MODE_PRIVATE, "CurrentWatchface");
								Log.d(TAG, "watchface " + BuilderWatchFaceService.watchface.id + " successfully stored on device.");
						} catch (IOException | JSONException e) {
								Log.e(TAG, "Error while saving watchface '" + BuilderWatchFaceService.watchface.name + "' (" + BuilderWatchFaceService.watchface.id + ").");
						}

						if (BuilderWatchFaceService.engine != null)
								BuilderWatchFaceService.engine.invalidate();
				}
		}

		/**
		 * The flag is read by onDraw. invalidate only requests a redraw, so a call made before an
		 * engine exists just sets the flag for the first draw.
		 */
		public static void setProgressShown(boolean progressShown)
		{
				BuilderWatchFaceService.progressShown = progressShown;
				if (BuilderWatchFaceService.engine != null)
						BuilderWatchFaceService.engine.invalidate();
		}

		/**
		 * Update rate in milliseconds for interactive mode.
		 */
		private static final long			INTERACTIVE_UPDATE_RATE_MS	= 100;

		/**
		 * The inflater and container are set in onCreateEngine; wrapperView and watchfaceImage are
		 * created lazily on the first draw.
		 */
		private LayoutInflater			inflater;
		private FrameLayout				watchfaceContainer;
		private View					wrapperView;
		private ImageView				watchfaceImage;

		/**
		 * Holds the most recently created engine; the static setters and node callbacks redraw
		 * only this one.
		 */
		private static WatchFaceEngine	engine;

		@SuppressLint("InflateParams")
		@Override
		public WatchFaceEngine onCreateEngine()
		{
				Context c = this.getApplicationContext();

				// load latest saved watchface (if any)
				if (watchface == null) {
						Log.d(TAG, "Try loading locally saved watchface.");
						// Only the file named CurrentWatchface.watchface (any case) is loaded.
						// Other names ending in .watchface are deleted, and any other file is
						// skipped but kept.
						String[] files = WatchfaceUtils.listWatchfaceFiles(c);

						for (String file : files) {
								if (!file.equalsIgnoreCase("CurrentWatchface.watchface")) {
										Log.i(TAG, "onCreateEngine: Ignorierung zip-File '" + file + "'.");
										if (file.endsWith(".watchface")) {
												c.deleteFile(file);
												Log.i(TAG, "onCreateEngine: Watchface file with wrong name deleted: " + file);
										}
										continue;
								}

								// A load failure is only logged and leaves watchface null, which
								// leads to the no-face screen and the connect listener below.
								try {
										Watchface2 watchfaceFile = Watchface2.loadFromFile(c, file);
										watchfaceFile.reload(c);
										watchface = watchfaceFile.getModel();

										Log.i(TAG, "onCreateEngine: watchface from file [" + file + "] successfully loaded.");
								} catch (Exception e) {
										Log.w(TAG, "onCreateEngine: Error loading watchface from file '" + file + "'.", e);
								}
						}

						if (watchface == null)
								Log.w(TAG, "onCreateEngine: No current watchface found.");
				}

				// The container is inflated without a parent, so onDraw measures and lays it out
				// itself at FACE_SIZE.
				this.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				watchfaceContainer = (FrameLayout) this.inflater.inflate(R.layout.watchface, null);

				// Replaces the static engine, so pushes from setWatchface reach the newest engine.
				engine = new WatchFaceEngine();

				// (re-)activate connect listener
				if (watchface == null) {
						// This block runs only when no face exists. Its callbacks set
						// mobileDisconnected, which onDraw uses to show or hide the disconnected
						// message on the no-face screen.
						Log.d(TAG, "Since there is no watchface available, activating connect listener.");
						// A listener left by an earlier engine is dropped before its replacement.
						if (connectListener != null) connectListener.disconnect();
						connectListener = new WearDataClient(this);
						connectListener.setNodeListener(new WearClient.NodeListener()
						{
								@Override
								public void onNodeDisconnected()
								{
										Log.i(TAG, "onNodeDisconnected()");
										mobileDisconnected = true;
										if (BuilderWatchFaceService.engine != null)
												BuilderWatchFaceService.engine.invalidate();
								}

								@Override
								public void onNodeConnected(Node connectedNode)
								{
										Log.i(TAG, "onNodeConnected():" + connectedNode);
										mobileDisconnected = false;
										if (BuilderWatchFaceService.engine != null)
												BuilderWatchFaceService.engine.invalidate();
								}
						}, "jalnemex.wearwatchfacebuilder", null, null);
						connectListener.connect();
				}

				// return watchface engine
				return engine;
		}

		/**
		 * Static so that setWatchface can disconnect it once a face arrives.
		 */
		private static WearDataClient	connectListener		= null;

		/**
		 * Holds the engine weakly so that queued messages don't keep a discarded engine alive;
		 * once the reference is cleared, a message does nothing and the tick chain ends.
		 */
		private static class TickHandler extends Handler
		{

				/** Handler message id for updating the time periodically in interactive mode. */
				private static final int			MSG_UPDATE_TIME	= 0;

				private WeakReference<WatchFaceEngine>	engine;

				TickHandler(WeakReference<WatchFaceEngine> engine)
				{
						this.engine = engine;
				}

				@Override
				public void handleMessage(Message msg)
				{
						WatchFaceEngine e = this.engine.get();
						if (e != null) {
								switch (msg.what) {
								case MSG_UPDATE_TIME:
										e.invalidate();
										// The delay aligns the next tick to the next 100 ms
										// boundary. For example, at 12,345 ms it is 100 - 45 = 55
										// ms, so the tick fires at 12,400. The chain only
										// continues while shouldTick stays true.
										if (e.shouldTick()) {
												long timeMs = System.currentTimeMillis();
												long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
												this.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
										}
										break;
								}
						}
				}
		}

		/**
		 * Engine that draws the shared model. Its calendar and renderer are created in onCreate,
		 * and onDraw and onAmbientModeChanged depend on them.
		 */
		private class WatchFaceEngine extends CanvasWatchFaceService.Engine
		{
				final Handler					tickHandler			= new TickHandler(new WeakReference<WatchFaceEngine>(this));
				LayerRenderer				renderer;

				/**
				 * Set to the current time on each draw. Its time zone is refreshed by
				 * timeZoneReceiver and whenever the face becomes visible.
				 */
				Calendar						calendar;

				/**
				 * Whether the time zone receiver is registered.
				 */
				boolean							mRegisteredTimeZoneReceiver	= false;

				/**
				 * Handles time zone changes.
				 */
				final BroadcastReceiver			timeZoneReceiver	= new BroadcastReceiver() {
																			@Override
																			public void onReceive(Context context, Intent intent)
																			{
																					calendar.setTimeZone(TimeZone.getDefault());
																					invalidate();
																			}
																	};

				/**
				 * The flag keeps registration idempotent, so repeated visibility changes never
				 * register the receiver twice.
				 */
				private void registerTimeZoneReceiver()
				{
						if (mRegisteredTimeZoneReceiver) {
								return;
						}
						mRegisteredTimeZoneReceiver = true;
						IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
						BuilderWatchFaceService.this.registerReceiver(timeZoneReceiver, filter);
				}

				private boolean shouldTick()
				{
						return this.isVisible() && !this.isInAmbientMode();
				}

				/**
				 * The flag check skips unregistering a receiver that was never registered, for
				 * example when onDestroy follows an invisible state.
				 */
				private void unregisterTimeZoneReceiver()
				{
						if (!mRegisteredTimeZoneReceiver) {
								return;
						}
						mRegisteredTimeZoneReceiver = false;
						BuilderWatchFaceService.this.unregisterReceiver(timeZoneReceiver);
				}

				/**
				 * Removing pending messages first keeps at most one tick chain alive; when ticking
				 * is allowed, the new chain starts at once.
				 */
				private void scheduleTick()
				{
						tickHandler.removeMessages(TickHandler.MSG_UPDATE_TIME);
						if (shouldTick()) {
								tickHandler.sendEmptyMessage(TickHandler.MSG_UPDATE_TIME);
						}
				}

				@Override
				@SuppressLint("InflateParams")
				public void onDraw(Canvas canvas, Rect bounds)
				{
						long currentTimeMillis = System.currentTimeMillis();
						calendar.setTimeInMillis(currentTimeMillis);

						// The face layout is always laid out as a FACE_SIZE square, whatever the
						// surface bounds are; only the wrapper below uses the bounds.
						int width = LayerRenderer.FACE_SIZE, height = LayerRenderer.FACE_SIZE;

						int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
						int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

						watchfaceContainer.measure(widthSpec, heightSpec);
						watchfaceContainer.layout(0, 0, width, height);

						boolean overlayShown = false;

						if (watchface != null) {// draw watchface
								BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.noWatchface).setVisibility(View.GONE);

								// Copies the instant into a WatchCalendar so that the renderer
								// sees the same time the engine calendar was set to.
								WatchCalendar time = WatchfaceUtils.newCalendar();
								time.setTimeInMillis(this.calendar.getTimeInMillis());

								renderer.inflate(BuilderWatchFaceService.this.getApplicationContext(), BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.watchface), BuilderWatchFaceService.watchface, time);
						} else {// draw an error screen
								BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.noWatchface).setVisibility(View.VISIBLE);

								if (mobileDisconnected) {
										BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.mobileDisconnected).setVisibility(View.VISIBLE);
										overlayShown = true;
								} else {
										BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.mobileDisconnected).setVisibility(View.GONE);
								}
						}

						if (progressShown) {
								BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.progressScreen).setVisibility(View.VISIBLE);
								overlayShown = true;
						} else {
								BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.progressScreen).setVisibility(View.GONE);
						}

						// Any overlay (the disconnected message or the progress screen) dims the
						// face to half opacity, for example while a new face is being loaded.
						BuilderWatchFaceService.this.watchfaceContainer.findViewById(R.id.watchface).setAlpha(overlayShown ? .5f : 1f);

						// convert rendered watchface to image and display in watchface image
						if (BuilderWatchFaceService.this.wrapperView == null) {
								BuilderWatchFaceService.this.wrapperView = BuilderWatchFaceService.this.inflater.inflate(R.layout.watchface_wrapper, null);
								BuilderWatchFaceService.this.watchfaceImage = BuilderWatchFaceService.this.wrapperView.findViewById(R.id.watchface);
								FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
								BuilderWatchFaceService.this.wrapperView.setLayoutParams(lp);

								widthSpec = View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY);
								heightSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);

								BuilderWatchFaceService.this.wrapperView.measure(widthSpec, heightSpec);
								BuilderWatchFaceService.this.wrapperView.layout(0, 0, bounds.width(), bounds.height());
						}

						// The container is rendered to a bitmap and shown in the wrapper's image
						// view, which is then drawn onto the surface canvas.
						BuilderWatchFaceService.this.watchfaceImage.setImageBitmap(this.renderer.renderToBitmap(BuilderWatchFaceService.this.watchfaceContainer));

						// Clears the canvas to transparent so that nothing from the previous frame
						// shows through transparent parts of the wrapper.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						BuilderWatchFaceService.this.wrapperView.draw(canvas);
				}

				@Override
				public void onPropertiesChanged(Bundle properties)
				{
						Log.d(TAG, "onPropertiesChanged");
						super.onPropertiesChanged(properties);
						boolean mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
						boolean mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
				}

				@Override
				public void onAmbientModeChanged(boolean inAmbientMode)
				{
						Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
						super.onAmbientModeChanged(inAmbientMode);
						// The renderer switches to its ambient drawing, then the face is redrawn;
						// scheduleTick stops the 100 ms ticks in ambient mode and restarts them
						// when ambient mode ends.
						this.renderer.setAmbient(inAmbientMode);

						this.invalidate();
						this.scheduleTick();
				}

				@Override
				public void onTimeTick()
				{
						// In ambient mode, this per-minute callback is the only regular trigger
						// for a redraw.
						super.onTimeTick();

						this.invalidate();
				}

				@Override
				public void onCreate(SurfaceHolder holder)
				{
						super.onCreate(holder);

						WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(BuilderWatchFaceService.this);
						builder.setAcceptsTapEvents(true);

						this.setWatchFaceStyle(builder.build());

						// onDraw relies on both objects, so they must exist before the first draw.
						this.calendar = Calendar.getInstance();

						this.renderer = new LayerRenderer();
				}

				@Override
				public void onDestroy()
				{
						super.onDestroy();
						// Unregisters the receiver so that it doesn't outlive the engine.
						this.unregisterTimeZoneReceiver();
				}

				@Override
				public void onVisibilityChanged(boolean visible)
				{
						Log.d(TAG, "onVisibilityChanged: " + visible);
						super.onVisibilityChanged(visible);

						// The time zone receiver is only active while the face is visible, so a
						// change made while it was hidden is picked up here.
						if (visible) {
								this.registerTimeZoneReceiver();
								// Update time zone in case it changed while we weren't visible.
								this.calendar.setTimeZone(TimeZone.getDefault());
						} else {
								this.unregisterTimeZoneReceiver();
						}

						// Starts ticking when the face becomes visible and stops it when it is
						// hidden.
						this.scheduleTick();
				}
		}
}
