package com.welsaza.nv.enventa.mobile.shop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.http.HttpResponseCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * A class implementing basic utility methods which are needed regularly.
 */
final public class Utils
{
   private static final X500Principal DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );
   private static final X500Principal SIC_DEBUG_DN = new X500Principal("CN=Example Debugging,OU=Test and Debugging,O=Example Corp,L=Sampleton,ST=BW,C=DE");

   /**
    * Checks, if an {@link Intent} can be handled by any {@link Activity} on the
    * current device.
    * 
    * @param _intent The Intent being tested for consumability
    * @param _context A valid {@link Context} to be used.
    * @return <code>true</code> if the Intent can be handled, <code>false</code>
    *         if not.
    */
   public static boolean canHandleIntent( Intent _intent, Context _context )
   {
      PackageManager pm = _context.getPackageManager();
      List< ResolveInfo > list = pm.queryIntentActivities( _intent, 0 );

      // An empty result means no activity can receive the intent, and starting it would fail.
      return ( list != null && list.size() > 0 );
   }

   /**
    * Converts a value from device independent pixels ( dp ) to the actual pixel
    * value.
    * 
    * <p>
    * A common approach to support density-independent design on Android is to
    * leverage the size-qualified resource directories, such as drawable-hdpi/,
    * and provide assets for each density. Then you can use the wrap_content,
    * match_parent and dp units when defining layout, to roughly scale assets to
    * different densities and provide various resizing somewhere in between, as
    * necessary. However, if you want a more fine-tuned layout, you can create
    * these same dp values that will compensate for the current screen density.
    * 
    * @param _pixelValueDp The dp value to be converted.
    * @param _context A valid {@link Context} to be used.
    * @return The density-specific value of <code>_pixelValueDp</code> (basically
    *         a pixel value).
    */
   public static int pxValueOf( int _pixelValueDp, Context _context )
   {
      if ( null == _context )
      {
         throw new IllegalArgumentException( "Context may not be null!" );
      }

      DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
      float fpixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, _pixelValueDp, metrics );

      return ( int ) fpixels;
   }

   /**
    * Returns the current display width as reported by the {@link Display}.
    * 
    * @param _windowManager The {@link WindowManager} to be used in order to
    *           obtain the {@link Display} whose width is returned.
    * @return The width of the current {@link Display}.
    */
   public static int getDisplayWidth( WindowManager _windowManager )
   {
      if ( null == _windowManager )
      {
         throw new IllegalArgumentException( "WindowManager may not be null!" );
      }

      Display display = _windowManager.getDefaultDisplay();
      Point size = new Point();
      // getSize reports the area available to the app, which can be smaller than the physical
      // screen because of system decorations.
      display.getSize( size );

      return size.x;
   }

   /**
    * Returns the current display height as reported by the {@link Display}.
    * 
    * @param _windowManager The {@link WindowManager} to be used in order to
    *           obtain the {@link Display} whose height is returned.
    * @return The height of the current {@link Display}.
    */
   public static int getDisplayHeight( WindowManager _windowManager )
   {
      if ( null == _windowManager )
      {
         throw new IllegalArgumentException( "WindowManager may not be null!" );
      }

      Display display = _windowManager.getDefaultDisplay();
      Point size = new Point();
      display.getSize( size );

      return size.y;
   }

   /**
    * Initiate a transition from {@code _fromDrawable} to {@code  _toBitmap} on
    * {@code _imageBox}.
    * <p>
    * <strong>Note</strong> that if every element being passed in is non-
    * <code>null</code> , the transition takes place, otherwise the method won't
    * have any effect.
    * 
    * @param _imageBox The {@link ImageView} containing the view to be animated.
    * @param _fromDrawable The {@link Drawable} displayed initially.
    * @param _toBitmap The {@link Bitmap} to be displayed at the end of the
    *           transition.
    */
   public static void playTransition( ImageView _imageBox, Drawable _fromDrawable, Bitmap _toBitmap )
   {
      // Unlike the Drawable overloads, this one silently does nothing on null input instead of
      // throwing.
      if ( null != _imageBox && null != _fromDrawable && null != _toBitmap )
      {
         Drawable toDrawable = new BitmapDrawable( _imageBox.getResources(), _toBitmap );

         playTransition( _imageBox, _fromDrawable, toDrawable );
      }
   }

   /**
    * Initiate a transition from {@code _fromDrawable} to {@code  _toDrawable}
    * on {@code _imageBox}. The transition lasts 500 ms if the
    * {@link Drawable}s refer to different objects, otherwise it takes no time.
    * <p>
    * <strong>Note</strong> that if either of the passed in objects is
    * <code>null</code>, an {@link IllegalArgumentException} is thrown.
    * 
    * @param _imageBox The {@link ImageView} containing the view to be animated.
    * @param _fromDrawable The {@link Drawable} displayed initially.
    * @param _toDrawable The {@link Drawable} to be displayed at the end of the
    *           transition.
    */
   public static void playTransition( ImageView _imageBox, Drawable _fromDrawable, Drawable _toDrawable )
   {
      // A transition between the same object would only fade an image into itself, so its duration
      // is 0 ms.
      playTransition( _imageBox, _fromDrawable, _toDrawable, ( _fromDrawable == _toDrawable ) ? 0 : 500 );
   }

   /**
    * Initiate a transition from {@code _fromDrawable} to {@code  _toDrawable}
    * on {@code _imageBox}, with a crossfade animation enabled.
    * <p>
    * <strong>Note</strong> that if either of the passed in objects is
    * <code>null</code>, an {@link IllegalArgumentException} is thrown.
    * 
    * @param _imageBox The {@link ImageView} containing the view to be animated.
    * @param _fromDrawable The {@link Drawable} displayed initially.
    * @param _toDrawable The {@link Drawable} to be displayed at the end of the
    *           transition.
    * @param _duration The duration of the transition animation in milliseconds.
    */
   public static void playTransition( ImageView _imageBox, Drawable _fromDrawable, Drawable _toDrawable, int _duration )
   {
      TransitionDrawable transition = prepareForTransition( _imageBox, _fromDrawable, _toDrawable );

      transition.startTransition( _duration );
   }

   /**
    * Prepares the {@code _imageBox} for a crossfade transition between its
    * current content and {@code _nextContent}.
    * 
    * @return The {@link TransitionDrawable} whose contents are replaced with
    *         {@code _nextContent}.
    */
   public static TransitionDrawable prepareForTransition( ImageView _imageBox, Drawable _nextContent )
   {
      // Passing the same drawable as both layers, combined with the 0 ms duration chosen when both
      // are identical, shows the new content without any visible fade.
      return prepareForTransition( _imageBox, _nextContent, _nextContent );
   }

   /**
    * Prepares the {@code _imageBox} for a crossfade transition between{@code
    * _fromDrawable} and {@code _toDrawable}.
    * 
    * @param _imageBox The {@link ImageView} containing the view to be animated.
    * @param _fromDrawable The {@link Drawable} displayed initially.
    * @param _toDrawable The {@link Drawable} to be displayed at the end of the
    *           transition.
    * @return The {@link TransitionDrawable} whose contents were replaced;
    *         either with the passed in Drawables or contents of the {@code _imageBox}.
    */
   public static TransitionDrawable prepareForTransition( ImageView _imageBox, Drawable _fromDrawable,
            Drawable _toDrawable )
   {
      if ( null == _imageBox || null == _fromDrawable || null == _toDrawable )
      {
         throw new IllegalArgumentException( "None of the arguments may be null!" );
      }

      TransitionDrawable transition = null;
      Drawable currentDrawable = _imageBox.getDrawable();

      // An existing TransitionDrawable is reused by swapping its layers. This relies on layer ids
      // 0 and 1 having been assigned below; a TransitionDrawable created elsewhere without those
      // ids would not have its layers replaced.
      if ( ( currentDrawable instanceof TransitionDrawable ) )
      {
         transition = ( TransitionDrawable ) currentDrawable;
         transition.setDrawableByLayerId( 0, _fromDrawable );
         transition.setDrawableByLayerId( 1, _toDrawable );
      }

      else
      {
         Drawable[] layers = new Drawable[] { _fromDrawable, _toDrawable };

         transition = new TransitionDrawable( layers );
         // With crossfade on, the first layer fades out while the second fades in, instead of the
         // second being drawn over a still visible first layer.
         transition.setCrossFadeEnabled( true );
         // The ids let a later call find and replace these two layers through
         // setDrawableByLayerId.
         transition.setId( 0, 0 );
         transition.setId( 1, 1 );

         _imageBox.setImageDrawable( transition );
      }

      return transition;
   }

   /**
    * Writes the current state of the installed {@link HttpResponseCache} to
    * Android's logcat component.
    */
   public static void traceHttpResponseCacheToLogcat()
   {
      Log.d( "HttpResponseCache", String.valueOf( traceHttpResponseCacheAPI14( HttpResponseCache.getInstalled() ) ) );
   }

   /**
    * Returns a textual representation of the current state of the provided
    * {@link HttpResponseCache}.
    * 
    * @param httpResponseCache The HttpResponseCache to be logged.
    * @return A textual representation of the current state of the provided
    *         {@link HttpResponseCache} or <code>null</code> if the cache
    *         equals <code>null</code>.
    */
   public static String traceHttpResponseCacheAPI14( HttpResponseCache httpResponseCache )
   {
      String traceString = null;

      if ( null == httpResponseCache )
      {
         Log.w( "ResponseCacheAPI14", "HttpResponseCache == null!" );
      }

      else
      {
         float sizeInByte = httpResponseCache.size();
         float maxSizeInByte = httpResponseCache.maxSize();

         long sizeInKB = ( long ) ( sizeInByte / 1024 );
         long maxSizeInKB = ( long ) ( maxSizeInByte / 1024 );

         float percentUsed = ( 100 * sizeInByte ) / maxSizeInByte;

         String tabString = " | ";

         long hitCount = httpResponseCache.getHitCount();
         long networkCount = httpResponseCache.getNetworkCount();
         long requestCount = httpResponseCache.getRequestCount();

         // Locale.ENGLISH keeps the percentage in a form like "12.50" regardless of the device
         // locale.
         traceString = "[" + sizeInKB + "/" + maxSizeInKB + " KB" + tabString + String.format( Locale.ENGLISH, "%.2f", percentUsed ) + "% used" +  "] - #hit=" + hitCount + ", #network=" + networkCount + ", #request=" + requestCount;
      }

      return traceString;
   }

   /**
    * Makes a simple device vibrate by performing haptic feedback, ignoring the
    * global haptic feedback setting.
    * 
    * @param anchorView A {@link View} used to perform the haptic feedback.
    */
   public static void vibrate( View anchorView )
   {
      if ( null != anchorView )
      {
         // FLAG_IGNORE_GLOBAL_SETTING makes the feedback happen even when the user has turned
         // haptic feedback off.
         anchorView.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING );
      }

   }

   private static DecimalFormat fmt;

   /**
    * Formats a price according to the following scheme:
    * <ul>
    * <li>Use Germany as template for currency formatting,</li>
    * <li>Format the number to scale = 2 (2 decimal places).</li>
    * <li>Never display a thousands separator if there are only three or fewer digits</li>
    * <li>Suffix the 'quantityString', separated by a blank, to the price
    * string.</li>
    * </ul>
    * 
    * @param price
    *           The price to be formatted.
    * @param quantityString
    *           The quantity string returned in a product’s meta data.
    * 
    * @return The formatted price string.
    */
   public static String formatPrice(float price, String quantityString)
   {
      // The check is repeated inside the lock so that two threads arriving together build the
      // shared formatter only once. The field is not volatile, and DecimalFormat itself is not
      // thread safe, so the format call below shares one instance among all callers.
      if (null == fmt)
      {
         synchronized (Utils.class)
         {
            if (null == fmt)
            {
               DecimalFormat decimalFormat = new DecimalFormat();
               DecimalFormatSymbols dfs = new DecimalFormatSymbols( Locale.GERMAN );

               decimalFormat.setCurrency( Currency.getInstance( Locale.GERMANY ) );
               decimalFormat.setMinimumFractionDigits( 2 );
               decimalFormat.setMaximumFractionDigits( 2 );

               // Grouping uses '.' with German decimal symbols, so 1234.5 is formatted as
               // "1.234,50" and 12.5 as "12,50". Grouping only starts above three integer digits.
               dfs.setGroupingSeparator('.');
               decimalFormat.setGroupingSize( 3 );
               decimalFormat.setGroupingUsed( true );
               decimalFormat.setDecimalFormatSymbols( dfs );

               fmt = decimalFormat;
            }
         }
      }

      String retVal = "";

      try
      {
         retVal = fmt.format(price) + " " + quantityString;

      } catch ( IllegalArgumentException e )
      {
         Log.w("priceFormatting", "Could not format '" + price + "'.");
         // This placeholder is returned instead of a partial string whenever formatting fails.
         return "----";
      }

      return retVal;
   }

   /**
    * Checks if the app was signed with the default debug keystore rather than a production certificate (like the one Google Play uses).
    *
    * @param aContext
    *           the calling Activity providing the {@link android.content.Context}
    *
    * @return <code>true</code> if the app was signed with the default debug keystore, <code>false</code> otherwise. If the package
    *         or a certificate cannot be read, <code>false</code> is returned.
    */
   public static boolean isAppSignedWithDebugKeystore(Context aContext)
   {
      boolean retVal = false;
      // Any signature whose subject matches either debug name makes the result true; the loop
      // stops at the first match. If the package is missing or a certificate cannot be parsed, the
      // catch keeps whatever result was reached, which is false unless a match was already found.
      try
      {
         PackageManager pm = aContext.getPackageManager();
         // The package name is fixed here rather than read from the context, so this checks that
         // package's signatures even when called from another package.
         PackageInfo pInfo = pm.getPackageInfo( "de.layer_grosshandel", PackageManager.GET_SIGNATURES );
         Signature[] signatures = pInfo.signatures;

         for ( int i = 0; i < signatures.length; i++ )
         {
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            ByteArrayInputStream stream = new ByteArrayInputStream( signatures[ i ].toByteArray() );
            X509Certificate cert = ( X509Certificate ) cf.generateCertificate( stream );

            // The more specific debug name is tried first; the default Android debug name is only
            // checked when that fails.
            retVal = cert.getSubjectX500Principal().equals( SIC_DEBUG_DN );

            if ( !retVal )
            {
               retVal = cert.getSubjectX500Principal().equals( DEBUG_DN );
            }

            if ( retVal )
            {
               break;
            }
         }
      }

      catch ( PackageManager.NameNotFoundException | CertificateException e )
      {
         // no debug certificate found so far; keep the current result
      }
      return retVal;
   }

   /**
    * Returns the resourceId associated to the given color attribute id and the current theme of the provided Activity.
    *
    * @param colorAttrId id of the color attribute that needs to be resolved
    * @param activity activity that provides a theme acting as context
    *
    * @return id of the resource associated to the given attribute
    */
   public static int getResourceIdFromAttribute(final int colorAttrId, final Activity activity)
   {
      TypedValue typedValue = new TypedValue();

      Resources.Theme theme = activity.getTheme();
      // Passing true follows references, so an attribute that points to another attribute resolves
      // to the final value. If the attribute is not in the theme, resourceId stays 0.
      theme.resolveAttribute(colorAttrId, typedValue, true);

      return typedValue.resourceId;
   }

   /**
    * Returns the color associated to the given color attribute id and the current theme of the provided Activity.
    *
    * @param colorAttrId id of the color attribute that needs to be resolved
    * @param activity activity that provides a theme acting as context
    *
    * @return the data of the resolved attribute, i.e. the color value
    */
   public static int getColorFromAttribute(final int colorAttrId, final Activity activity)
   {
      TypedValue typedValue = new TypedValue();

      Resources.Theme theme = activity.getTheme();
      theme.resolveAttribute(colorAttrId, typedValue, true);

      // data only holds a color when the attribute resolves to a literal color value. A reference
      // to a color resource still needs to be looked up through resourceId.
      return typedValue.data;
   }

   private static String[] sAssets = null;

   /**
    * Checks if the asset <code>assetName</code> exists within the current APK.
    * Both single files and subdirectories are found by this method.
    *
    * @param assetName the asset to check
    * @param aContext execution context
    * @return <code>true</code> if the asset exists, <code>false</code> otherwise
    */
   public static boolean hasAsset(String assetName, Context aContext)
   {
      // The asset list is read once and cached for the whole process, so assets from the first
      // context are used for every later call. Only the top level of the asset directory is
      // listed, so a nested path such as "dir/file" is never found.
      if (sAssets == null)
      {
         AssetManager assetManager = aContext.getAssets();
         String[] assets = new String[0];

         try
         {
            // If listing fails, the empty array is cached, and every later lookup returns false
            // without retrying.
            assets = assetManager.list( "" );

         } catch ( IOException e )
         {
            // keep the empty list
         }

         // and sort it once and for all
         Arrays.sort(assets);
         sAssets = assets;
      }

      return Arrays.binarySearch(sAssets, assetName) >= 0;
   }

   /**
    * Returns the number of columns a {@link GridView} shows.
    *
    * @param aGridView the GridView that contains the columns
    * @return the number of columns in the GridView provided
    */
   public static int getNumColumnsCompat(GridView aGridView) {
      return getNumColumnsCompat11(aGridView);
   }

   private static int getNumColumnsCompat11(GridView aGridView) {
      return aGridView.getNumColumns();
   }

   /**
    * Returns resource string by an identifier.
    *
    * @param resIdentifier resource identifier
    * @param aContext execution context
    * @return identified resource string or {@code null} if the resource cannot be found
    */
   public static final String getStringResource(String resIdentifier, Context aContext) {
      if (resIdentifier != null) {
         Resources applicationResources = aContext.getResources();
         int resId = applicationResources.getIdentifier(resIdentifier, "string", aContext.getPackageName());
         if (resId != 0) {
               return applicationResources.getString(resId);
         }
      }
      return null;
   }

}
