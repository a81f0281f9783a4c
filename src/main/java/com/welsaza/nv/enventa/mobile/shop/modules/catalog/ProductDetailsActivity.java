/*
 * Shows one catalog product, looked up in MemoryCache by the id passed in the intent, and lets the
 * user pick one of its articles, inspect its data and add it to the cart. onCreate loads the
 * product, picks a first article from the intent, builds three list header rows in initUI and then
 * calls onArticleChanged, which redraws everything that depends on mSelectedArticle.
 * onArticleChanged runs again whenever the selection changes or extra article details arrive.
 * Article choice, storage, price scale and unit measurement are handled by other activities
 * whose results come back through onActivityResult. The flags mOnAddingToCart and
 * mOnEnteringCart remember an action interrupted by the login screen so onResume can finish it.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.readystatesoftware.viewbadger.BadgeView;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.VerticalScrollingListView;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.helper.ArticleHelper;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Resource;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.UnitInfoValues;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.FullscreenWebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.utils.GalleryPageIndicator;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the product details of the selected catalog entry.
 */
public class ProductDetailsActivity extends AbstractNavigationActivity implements TreeNavigationView.TreeNavigationCallback, AdapterView.OnItemClickListener {

	private static final String TAG = "ProductDetailsActivity";

	/**
	 * Required extra holding the MemoryCache key of the Product; getProductFromIntent throws
	 * IllegalArgumentException when it is missing.
	 */
	public static final String EXTRA_PRODUCT_ID = "extra.product.id";
	/**
	 * Optional extra holding either an Article or its artId string; it preselects one of the
	 * product's articles.
	 */
	public static final String EXTRA_ARTICLE = "extra.article";

	/**
	 * Request codes read in onActivityResult; the storage and price scale codes further down are
	 * separate values.
	 */
	public static final int REQUEST_SHOW_ARTICLES = 10;
	public static final int REQUEST_SHOW_UNIT_MEASUREMENT = 11;

	/**
	 * Its three header rows carry the product UI, and the adapter items below them are resources
	 * and accessories, so list positions must be offset by the header count.
	 */
	private VerticalScrollingListView mListView;
	private ProductListAdapter mProductListAdapter;

	private Product mProduct;
	private LinearLayout mProductFeaturesTable;

	private TreeNavigationView mTreeNavigation;
	private TextView mProductDescription;
	private ImageView mProductDescriptionExpander;
	private TextView mProductNameView;
	private Button mButtonChooseArticle;
	private ImageView mButtonChooseAvailability;
	private LinearLayout mProductInformation;
	private View mFeaturesLabel;
	private ImageGallery mImageGallery;
	private GalleryPageIndicator mPageIndicator;
	private ImageButton mZoomControl;
	private ViewGroup mCartContainer;

	/**
	 * Currently chosen article, or null while the product has several articles and none has been
	 * chosen; most branches of onArticleChanged depend on it.
	 */
	private Article mSelectedArticle;
	/**
	 * Unit measurement state of the selected article, built from its unitInfo or taken from the
	 * UnitMeasurementActivity result, and read by showAmountText and onAddToCartPressed.
	 */
	private UnitInfoValues mUnitInfoValues;
	private AsyncArticleLoader mArticleLoader;
	private Button mButtonOrder;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		mArticleLoader = getAsyncArticleLoader();

		// mProduct stays null when the cache no longer holds the entry, and then no UI is built at
		// all; the screen still belongs to the catalog's navigation group.
		getProductFromIntent();

		// only set up the UI if the cached product is available
		if ( mProduct != null && !isFinishing() ) {
			// The order matters: the intent article is read first, initUI may still override it
			// for a single-article product, and onArticleChanged needs the views initUI has found.
			getArticleFromIntent();
			initUI();
			onArticleChanged();

			// The cart button is created only when the cart module is enabled; updateBadgeView
			// checks the same flag and the product before it reaches for this custom view.
			if ( getResources().getBoolean( R.bool.module_cart_enabled ) ) {
				ActionBar ab = getSupportActionBar();
				ab.setDisplayShowCustomEnabled( true );

				ViewGroup customView = ( ViewGroup ) getLayoutInflater().inflate( R.layout.actionbar_custom_view_button, null );
				ImageButton button = ( ImageButton ) customView.findViewById( R.id.button );
				button.setImageResource( R.drawable.ic_action_cart );
				button.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						// Without credentials the flag is set and the login screen opens; onResume
						// then opens the cart once credentials exist.
						if ( LoginManager.getInstance().hasUserCredentials() ) {
							Intent i = new Intent( ProductDetailsActivity.this, CartActivity.class );
							startActivity( i );
						}
						else {
							mOnEnteringCart = true;
							onNavigationItemSelected( R.id.nav_item_login_and_step_back );
						}
					}
				} );

				// The badge is kept as the button's tag so updateBadgeView can find it again
				// through the action bar's custom view.
				BadgeView badge = new BadgeView( this, button );
				badge.setBadgeBackgroundColor( 0xddffffff );
				badge.setTextColor( Utils.getColorFromAttribute( R.attr.colorPrimary, this ) );
				button.setTag( badge );

				ab.setCustomView( customView );
			}

		}
		else setNavigationItemId( R.id.nav_item_catalog );
	}

	/**
	 * Both flags are set when an action was sent to the login screen and are cleared in onResume
	 * only once credentials exist, so a return without logging in leaves them set.
	 */
	private boolean mOnAddingToCart = false;
	private boolean mOnEnteringCart = false;

	@Override
	protected void onResume() {
		super.onResume();
		// The retried add sends what the count field and the unit values still hold;
		// mButtonOrder is passed as the view to vibrate on success.
		if ( mOnAddingToCart && LoginManager.getInstance().hasUserCredentials() ) {
			mOnAddingToCart = false;
			onAddToCartPressed( mButtonOrder );
		}

		if ( mOnEnteringCart && LoginManager.getInstance().hasUserCredentials() ) {
			mOnEnteringCart = false;
			onNavigationItemSelected( R.id.nav_item_cart );
		}

		// The badge is refreshed without animation on every resume because the cart may have
		// changed in another activity.
		updateBadgeView( false );
		supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the number of cart positions on the badge and hides it at zero, scaled in only when
	 * animation is true, as after a successful add.
	 */
	private void updateBadgeView( boolean animation ) {
		if ( !getResources().getBoolean( R.bool.module_cart_enabled ) || mProduct == null ) return;

		ActionBar ab = getSupportActionBar();
		ViewGroup customView = ( ViewGroup ) ab.getCustomView();
		ImageButton button = ( ImageButton ) customView.findViewById( R.id.button );
		BadgeView badge = ( BadgeView ) button.getTag();

		int positions = getCartManager().getCartInfo().getPositions();

		if ( positions > 0 ) {
			badge.setText( String.valueOf( positions ) );
			if ( animation ) {
				Animation fadeIn = AnimationUtils.loadAnimation( this, R.anim.scale_in );
				badge.show( fadeIn );
			}
			else badge.show();
		}
		else {
			badge.setText( "0" );
			badge.hide();
		}
	}

	/**
	 * Reads product id from intent data and gets selected product from cache
	 */
	private void getProductFromIntent() {
		// The id is only a cache key; the Product object itself comes from MemoryCache.
		String productId = getIntent().getStringExtra( EXTRA_PRODUCT_ID );

		if ( productId == null )  throw new IllegalArgumentException( "EXTRA_PRODUCT_ID may not be null!" );

		mProduct = ( Product ) MemoryCache.get( productId );
	}

	/**
	 * Reads an article or an id of an article from intent
	 */
	private void getArticleFromIntent() {
		// An Article extra is reduced to its artId and then matched against mProduct.articles, so
		// the selected object is always the product's own instance; without a match, or without
		// articles, mSelectedArticle stays null.
		Intent intent = getIntent();
		if ( intent.hasExtra( EXTRA_ARTICLE ) ) {
			Bundle  extras = intent.getExtras();
			Object articleId = extras.get( EXTRA_ARTICLE );
			if ( articleId != null ) {
				if ( articleId instanceof Article ) articleId=( ( Article )articleId ).artId;

				if ( articleId instanceof String ) {
					// find article object in the product's articles
					String searchedArticleId = ( String ) articleId;
					if( mProduct.articles != null ) {
						for( Article article: mProduct.articles )
							if ( searchedArticleId.equals( article.artId ) ) {

								mSelectedArticle = article;
								{
									// if the extra is an article with loaded extra info, take over its extras
									articleId = extras.get( EXTRA_ARTICLE );
									if( articleId instanceof Article && ( ( Article )articleId ).isExtraInfoLoaded() && !article.isExtraInfoLoaded() )
										article.setExtras( ( Article )articleId );
								}
								break;
							}
					}
				}
			}
		}
	}

	/**
	 * Inflates the layout, finds all views in the three header rows, fills the parts that depend
	 * only on the product and sets the adapter; article-dependent parts are left to
	 * onArticleChanged.
	 */
	private void initUI() {
		setNavigationItemId( R.id.nav_item_catalog );
		// The title is cleared.
		setTitle( null );
		setContentView( R.layout.product_details );

		mListView = ( VerticalScrollingListView ) findViewById( android.R.id.list );
		mListView.setOnItemClickListener( this );

		LayoutInflater inflater = LayoutInflater.from( this );
		View headerView1 = inflater.inflate( R.layout.product_details_headerview_row1, null );
		View headerView2 = inflater.inflate( R.layout.product_details_headerview_row2, null );
		View headerView3 = inflater.inflate( R.layout.product_details_headerview_row3, null );

		mTreeNavigation = ( TreeNavigationView ) headerView1.findViewById( R.id.treeNavigation );
		mImageGallery = ( ImageGallery ) headerView1.findViewById( R.id.imageGallery );
		mPageIndicator = ( GalleryPageIndicator ) headerView1.findViewById( R.id.galleryPageIndicator );
		mZoomControl = ( ImageButton ) headerView1.findViewById( R.id.btnZoom );

		mProductNameView = ( TextView ) headerView1.findViewById( R.id.productName );
		mButtonChooseArticle = ( Button ) headerView1.findViewById( R.id.chooseArticle );
		mButtonChooseAvailability = ( ImageView ) headerView1.findViewById( R.id.chooseAvailability );
		mProductInformation = ( LinearLayout ) headerView1.findViewById( R.id.productInformation );
		
		mCartContainer = ( ViewGroup ) headerView2.findViewById( R.id.cartContainer );
		mButtonOrder = ( Button ) headerView2.findViewById( R.id.orderButton );
		mFeaturesLabel = headerView3.findViewById( R.id.productFeaturesLabel );
		mProductFeaturesTable = ( LinearLayout ) headerView3.findViewById( R.id.productFeatures );
		mProductDescription = ( TextView ) headerView3.findViewById( R.id.productDescription );
		mProductDescriptionExpander = ( ImageView ) headerView3.findViewById( R.id.productDescriptionExpander );

		// Both need the header views found above, so they must run after the lookups.
		initImageGallery();
		initTreeNavigation();

		mProductNameView.setText( mProduct.getLabel() );
		// Without articles the choose button and every child of the cart container are hidden;
		// with exactly one article it is selected automatically, replacing any article from the
		// intent.
		if ( !mProduct.hasArticles() ) {
			mButtonChooseArticle.setVisibility( View.GONE );
			for( int i = 0; i < mCartContainer.getChildCount(); i++ ) {
				mCartContainer.getChildAt( i ).setVisibility( View.GONE );
			}
		}

		else if ( mProduct.articles.length == 1 ) {
			mSelectedArticle = mProduct.articles[0];
		}

		// Private customers see the inclusive VAT remark, all others the exclusive one.
		boolean isPrivate = LoginManager.getInstance().isPrivateCustomer();
		TextView vatRemark = ( TextView ) mCartContainer.findViewById( R.id.vat_remark );
		vatRemark.setText( isPrivate ? R.string.inclusive_vat : R.string.exclusive_vat );

		initProductDescription( mProduct.getProductText() );
		// Headers are added as not selectable, so taps on them never reach onItemClick.
		mListView.addHeaderView( headerView1, null, false );
		mListView.addHeaderView( headerView2, null, false );
		mListView.addHeaderView( headerView3, null, false );

		mProductListAdapter = new ProductListAdapter( this, getImageLoader() );
		mProductListAdapter.setArticleLoader( mArticleLoader );
		mProductListAdapter.setAccessories( mProduct.accessories );

		// Resources of type "12" come first, then those of type "18", in the adapter's list.
		List<Resource> resources = new ArrayList<Resource>();
		resources.addAll( mProduct.getResources( "12" ) );
		resources.addAll( mProduct.getResources( "18" ) );

		mProductListAdapter.setResources( resources );
		mListView.setAdapter( mProductListAdapter );
	}

	/**
	 * The zoom button opens the fullscreen URL of the current gallery page, and nothing happens
	 * when the gallery has none.
	 */
	private void initImageGallery() {

		mZoomControl.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				int pos = mImageGallery.getCurrentItem();
				String url = mImageGallery.getFullscreenImageUrl( pos );
				if ( url != null ) {
					Uri uri = Uri.parse( url );
					onShowFullScreenImage( uri );
				}
			}			
		} );

		mImageGallery.setZoomControl( mZoomControl );
		mImageGallery.setPageIndicator( mPageIndicator );

		// Images are all "2" resources, the "1" resources only when there are no "2" ones, then
		// all "4" resources.
		if ( mProduct.hasAnyResources( "2", "1", "4" ) ) {
			final List<Resource> imgResources = new ArrayList<Resource>();
			imgResources.addAll( mProduct.getResources( "2" ) );
			if ( imgResources.isEmpty() ) imgResources.addAll( mProduct.getResources( "1" ) );
			imgResources.addAll( mProduct.getResources( "4" ) );

			// The gallery needs its measured size, known only after layout, so this waits for a
			// global layout pass; the listener is removed after its first call whether or not the
			// size was non-zero.
			mImageGallery.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings( "deprecation" )
				@Override
				public void onGlobalLayout() {

					int width =
					mImageGallery.getMeasuredWidth();
					int height = mImageGallery.getMeasuredHeight();
					if ( width != 0 && height != 0 ) {
						// pass the measured size to the gallery
						mImageGallery.setImageResources( imgResources, width, height );

						mImageGallery.setVisibility( View.VISIBLE );
						mZoomControl.setVisibility( View.VISIBLE );
						mPageIndicator.setVisibility( imgResources.size() > 1 ? View.VISIBLE : View.GONE );
					}

					mImageGallery.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				}
			} );
		}
		else hideImageGallery();
	}

	/**
	 * Same image selection as initImageGallery, but the selected article's resources are preferred
	 * and the product's are used only when the article has none of the three types; with neither
	 * the gallery is hidden. mSelectedArticle must not be null here.
	 */
	private void updateImageGallery() {
		if ( mSelectedArticle.hasAnyResources( "2", "1", "4" ) ) {
			final List<Resource> imgResources = new ArrayList<Resource>();
			imgResources.addAll( mSelectedArticle.getResources( "2" ) );
			if ( imgResources.isEmpty() ) imgResources.addAll( mSelectedArticle.getResources( "1" ) );
			imgResources.addAll( mSelectedArticle.getResources( "4" ) );

			mImageGallery.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings( "deprecation" )
				@Override
				public void onGlobalLayout() {
				
					int width = mImageGallery.getMeasuredWidth();
					int height = mImageGallery.getMeasuredHeight();
					
					if ( width != 0 && height != 0 ) {
						// pass the measured size to the gallery
						mImageGallery.setImageResources( imgResources, width, height );
																	
						mImageGallery.setVisibility( View.VISIBLE );
						mZoomControl.setVisibility( View.VISIBLE );
						mPageIndicator.setVisibility( imgResources.size() > 1 ? View.VISIBLE : View.GONE );
					}
					
					mImageGallery.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				}
			} );
		}
		else if ( mProduct.hasAnyResources( "2", "1", "4" ) ) {
			final List<Resource> imgResources = new ArrayList<Resource>();
			imgResources.addAll( mProduct.getResources( "2" ) );
			if ( imgResources.isEmpty() ) imgResources.addAll( mProduct.getResources( "1" ) );
			imgResources.addAll( mProduct.getResources( "4" ) );
		
			mImageGallery.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings( "deprecation" )
				@Override
				public void onGlobalLayout() {
					
					int width = mImageGallery.getMeasuredWidth();
					int height = mImageGallery.getMeasuredHeight();
					
					if ( width != 0 && height != 0 ) {
						// pass the measured size to the gallery
						mImageGallery.setImageResources( imgResources, width, height );
						
						mImageGallery.setVisibility( View.VISIBLE );
						mZoomControl.setVisibility( View.VISIBLE );
						mPageIndicator.setVisibility( imgResources.size() > 1 ? View.VISIBLE : View.GONE );
					}
					
					mImageGallery.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				}
			} );
		}
		else hideImageGallery();
	}

	/**
	 * Sets the product name's top margin to 0 dp while the gallery is shown.
	 */
	private void showImageGallery() {
		mImageGallery.setVisibility( View.VISIBLE );
		mZoomControl.setVisibility( View.VISIBLE );
		int margin = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics() );		
		( ( RelativeLayout.LayoutParams ) mProductNameView.getLayoutParams() ).topMargin = margin;
	}
	
	/**
	 * With the gallery gone, the product name gets a 48 dp top margin converted to pixels for the
	 * current display.
	 */
	private void hideImageGallery() {
		mImageGallery.setVisibility( View.GONE );
		mZoomControl.setVisibility( View.GONE );
		int margin = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics() );
		( ( RelativeLayout.LayoutParams ) mProductNameView.getLayoutParams() ).topMargin = margin;	
	}

	/**
	 * Tree navigation events come back to this activity through onJumpBackToCategoryPressed and
	 * onTreeNavigationDismissed.
	 */
	private void initTreeNavigation() {
		mTreeNavigation.setTreeNavigationCallback( this );
		mTreeNavigation.setCatalogEntry( mProduct );
	}

	/**
	 * Puts a heading with the localized description label above the text and renders it as HTML;
	 * the expander appears only when five lines are not enough.
	 */
	private void initProductDescription( String productDescription ) {
		mProductDescription.setVisibility( View.VISIBLE );
		mProductDescriptionExpander.setVisibility( View.VISIBLE );

		// A null or empty text hides both the description and its expander.
		if ( productDescription != null && !productDescription.equals( "" ) ) {
			String text = new StringBuilder()
			.append( "<h4>" )
			.append( getString( R.string.description ) )
			.append( "</h4>" )
			.append( productDescription )
			.toString();
			Spanned spanned = Html.fromHtml( text );
			mProductDescription.setText( spanned );

			// The view is measured once without a line limit and once with five lines; a taller
			// first result means the text is clipped and needs the expander.
			mProductDescription.setMaxLines( Integer.MAX_VALUE );
			mProductDescription.measure( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			int expandedHeight = mProductDescription.getMeasuredHeight();
			mProductDescription.setMaxLines( 5 );

			// The tag holds the current line limit and is how the click listener knows the state:
			// 5 means collapsed.
			mProductDescription.setTag( Integer.valueOf( 5 ) );
			mProductDescription.measure( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			int collapsedHeight = mProductDescription.getMeasuredHeight();

			if ( expandedHeight > collapsedHeight ) mProductDescription.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					// Toggles between 5 lines with an end ellipsis and no limit.
					int maxLines = ( ( Integer ) mProductDescription.getTag() ).intValue();
					boolean expand = maxLines == 5;
					maxLines = expand ? Integer.MAX_VALUE : 5;

					mProductDescription.setMaxLines( maxLines );
					mProductDescription.setTag( Integer.valueOf( maxLines ) );
					mProductDescription.setEllipsize( expand ? null : TextUtils.TruncateAt.END );

					int resId = expand ? R.drawable.arrow_dark_up : R.drawable.arrow_dark_down;
					mProductDescriptionExpander.setImageResource( resId );
				}
			} );
			else {
				// Short text fits in five lines, so it is shown whole without an expander.
				mProductDescriptionExpander.setVisibility( View.GONE );
				mProductDescription.setMaxLines( Integer.MAX_VALUE );
				mProductDescription.setEllipsize( null );
			}
		}
		else {
			mProductDescription.setVisibility( View.GONE );
			mProductDescriptionExpander.setVisibility( View.GONE );
		}
	}

	/**
	 * Rebuilds everything that depends on the selected article: cart controls, choose button,
	 * description, information grid, features, availability and button margins.
	 */
	private void onArticleChanged() {

		// A product without articles only hides the article sections and returns before anything
		// below runs.
		if ( !mProduct.hasArticles() ) {
			mProductInformation.setVisibility( View.GONE );
			mFeaturesLabel.setVisibility( View.GONE );
			mProductFeaturesTable.setVisibility( View.GONE );
			mListView.removeHeaderView( mCartContainer );
			return;
		}

		boolean hasArticleSelection = mSelectedArticle != null;
		
		// enable/disable cart buttons
		mCartContainer.findViewById( R.id.orderButton ).setEnabled( hasArticleSelection );
		mCartContainer.findViewById( R.id.productCount ).setEnabled( hasArticleSelection );
		mCartContainer.findViewById( R.id.productCount ).setEnabled( hasArticleSelection );

		if ( !hasArticleSelection ) {
			// Without a selection the button shows the choose prompt formatted with the number of
			// articles.
			String title = getString( R.string.choose_article, mProduct.articles.length );
			mButtonChooseArticle.setText( title );
		}
		else {
			String title = mSelectedArticle.getTitle();
			mButtonChooseArticle.setText( title );

			// The article's own text is preferred over the product text.
			if ( mSelectedArticle.hasArticleText() ) initProductDescription( mSelectedArticle.getArticleText() );
			else initProductDescription( mProduct.getProductText() );

			// The button is set up now with the data at hand and again when the details arrive;
			// the callback ignores results after finishing or for another article than the current
			// one, then merges the extras and runs onArticleChanged again. Loading failures are
			// ignored.
			if ( !mSelectedArticle.isExtraInfoLoaded() ) {
				setupArticleButton();

				AsyncArticleLoader.Callback callback = new AsyncArticleLoader.Callback() {

					@Override
					public void onArticleDetailsLoaded( Article result ) {
						if ( isFinishing() ) return;
						if ( mSelectedArticle.equals( result ) ) {
							mSelectedArticle.setExtras( result );
							setupArticleButton();
							onArticleChanged();
						}
					}

					@Override
					public void onArticleDetailsLoadingFailed( String articleId, Exception error ) {}
				};
				mArticleLoader.loadArticle( mSelectedArticle.artId, callback, true );
			}
			else {
				setupArticleButton();
			}

			if ( mSelectedArticle.unitInfo != null ) {
				mUnitInfoValues = new UnitInfoValues( mSelectedArticle.unitInfo );
			}
			else mUnitInfoValues = null;

			EditText countView = ( EditText ) mCartContainer.findViewById( R.id.productCount );
			showAmountText();
			
			// With loaded unit info the count field takes no typed input and a tap opens the unit
			// measurement screen instead; otherwise it takes typed numbers again.
			if( hasArticleSelection && mSelectedArticle.isExtraInfoLoaded() && mSelectedArticle.unitInfo != null ) {
				countView.setInputType( InputType.TYPE_NULL );
				countView.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick( View v ) {
						showUnitMeasurement();
					}
				} );
			}
			else {
				countView.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
				countView.setOnClickListener( null );
			}
		}
		
	
		LinearLayout informationView = mProductInformation;
		Article article = mSelectedArticle;

		// The grid is rebuilt from scratch on every call; without an article the rows show empty
		// strings.
		informationView.removeAllViewsInLayout();
		addGridViewRow( informationView, R.string.article_nr, article == null ? "" : article.artId );
		addGridViewRow( informationView, R.string.manufacturer_nr, article == null ? "" : article.vendorArticleId );
		

		// The article's first resource becomes a tappable link row, with an empty label when it
		// has none; any throwable while building it is swallowed so the rest of the grid is still
		// built.
		if( article != null && article.resources!=null && article.resources.length>0 ) {
			Resource res = mSelectedArticle.resources[0];
			
			try {
				SpannableString spanString = res.label!=null? new SpannableString( res.label ) : new SpannableString( "" );
				String url = res.getResourceUrl();
				URLSpan domainLinkSpan = new URLSpan( url );
				spanString.setSpan( domainLinkSpan, 0, spanString.length(), 0 );
				TextView textView = ( TextView ) addGridViewRow( informationView, "", spanString ).findViewById( android.R.id.text2 );
				textView.setMovementMethod( LinkMovementMethod.getInstance() );
				
			} catch ( Throwable nevermind ) {}
			
		}
		
		addGridViewRow( informationView, R.string.pe, article == null ? "" : article.packageUnit );
		// An empty row is added between the package unit and the price.
		addGridViewRow( informationView, "", "" );
		// The price stays empty without an article, otherwise it is the discounted price in the
		// theme colour, or the unknown-price text when that returns null.
		CharSequence price = "";
		if ( mSelectedArticle != null ) {
			int priceColor = getResources().getColor( R.color.primary_theme_color );
			price = mSelectedArticle.getPriceWithDiscount( true, priceColor );
			
			if ( price == null ) price = getString( R.string.price_unknwon );
				
		}
		
		// The price row layout contains the priceScaleInfo button that the visibility code below
		// finds through mProductInformation.
		addGridViewRowPrice( informationView, R.string.price, price );
		// Labels come from the product's feature map and values from the article's map under the
		// same id; ids in filterOnlyFeatures, compared as strings, are skipped.
		if ( !mProduct.hasFeatures() || mSelectedArticle == null || mSelectedArticle.features == null ) {
			mFeaturesLabel.setVisibility( View.GONE );
			mProductFeaturesTable.setVisibility( View.GONE );
		}
		else {
			mProductFeaturesTable.removeAllViewsInLayout();

			Map<Integer, String> features = mProduct.features;
			Utils.getDisplayWidth( getWindowManager() );

			List<String> featureFilter = mProduct.filterOnlyFeatures;

			for ( Integer featureId : features.keySet() ) {
				// features only used for filtering are not shown
				if ( featureFilter == null || !featureFilter.contains( String.valueOf( featureId ) ) ) {
					String rawLabel = features.get( featureId );
					String label = new StringBuilder().append( rawLabel ).append( ":" ).toString();
					String value = mSelectedArticle.features.get( featureId );

					if ( !TextUtils.isEmpty( rawLabel ) && !TextUtils.isEmpty( value ) ) {
						// Html.fromHtml turns entities into text, and the regex then removes any
						// tags still left.
						label = Html.fromHtml( String.valueOf( label ) ).toString().replaceAll( "\\<[^>]*>", "" );
						value = Html.fromHtml( String.valueOf( value ) ).toString().replaceAll( "\\<[^>]*>", "" );

						addGridViewRow( mProductFeaturesTable, label, value );
						// The features section becomes visible only when at least one row has been
						// added.
						mFeaturesLabel.setVisibility( View.VISIBLE );
						mProductFeaturesTable.setVisibility( View.VISIBLE );
					}
				}
			}
		}

		// Storages show the availability button and the price scale button; the next check hides
		// the price scale again when there is none.
		if ( mSelectedArticle != null && mSelectedArticle.getStorages().size() > 0 ) {
			mButtonChooseAvailability.setVisibility( View.VISIBLE );
			mProductInformation.findViewById( R.id.priceScaleInfo ).setVisibility( View.VISIBLE );
		}
		else {
			mButtonChooseAvailability.setVisibility( View.GONE );
			mProductInformation.findViewById( R.id.priceScaleInfo ).setVisibility( View.INVISIBLE );
		}

		if ( mSelectedArticle != null && ( mSelectedArticle.priceScale == null || mSelectedArticle.priceScale.length == 0 ) ) {
			mProductInformation.findViewById( R.id.priceScaleInfo ).setVisibility( View.INVISIBLE );
		}
		
		// adjusts the margins of the article button depending on the storage availability
		mButtonChooseArticle.post( new Runnable() {
			
			@Override
			public void run() {
				
				// With storages the left margin is 0, otherwise 16 dp on every side.
				int margin = dpToPx( 16 );
				
				if ( mSelectedArticle != null && mSelectedArticle.getStorages().size() > 0 ) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButtonChooseArticle.getLayoutParams();
					params.setMargins( 0, margin, margin, margin );
					mButtonChooseArticle.setLayoutParams( params );
				}
				else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButtonChooseArticle.getLayoutParams();
					params.setMargins( margin, margin, margin, margin );
					mButtonChooseArticle.setLayoutParams( params );
				}
			
				mButtonChooseArticle.requestLayout();
			}
		});
	}
	
	/**
	 * Fills the count field from the article's default amount, at least 1, or from the unit
	 * measurement product when the unit values are valid. mSelectedArticle must not be null.
	 */
	private void showAmountText() {

		EditText countView = ( EditText ) mCartContainer.findViewById( R.id.productCount );
		Float artDefaultAmount = mSelectedArticle.defaultAmount;
		float amount = Math.max( 1f, artDefaultAmount );
		
		TextView textView = ( TextView ) findViewById( R.id.unitInfoText );
		String infoText = "";
		if ( mUnitInfoValues != null ) {
			// A zero product means the unit values are still unset, so they are first derived from
			// the default amount.
			if ( mUnitInfoValues.getProduct() == 0f ) mUnitInfoValues.setValuesFromProduct( amount );
			if ( mUnitInfoValues.isValid() ) {
				amount = mUnitInfoValues.getProduct().floatValue();
				infoText = mUnitInfoValues.getInfoText();
			}
		}
		textView.setText( infoText );
		
		
		// Whole amounts are shown without decimals and others with two, always with a dot.
		int roundedAmount = ( int ) amount;
		String displayAmount = amount == roundedAmount ? String.valueOf( roundedAmount ) : String.format( Locale.US, "%.2f", amount );
		countView.setText( displayAmount );
	}
	
	/**
	 * With storages the article's icon goes to the availability view and the button shows only the
	 * right arrow; otherwise the icon sits left of the button text.
	 */
	private void setupArticleButton() {
		int resId = ArticleHelper.getDrawableResIdFor( mSelectedArticle );
		if( mSelectedArticle.getStorages().size()>0 ){
			mButtonChooseArticle.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.arrow_dark_right, 0 );
			mButtonChooseAvailability.setImageDrawable( getResources().getDrawable( resId ) );
		}
		else
			mButtonChooseArticle.setCompoundDrawablesWithIntrinsicBounds( resId, 0, R.drawable.arrow_dark_right, 0 );
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel.
	 */
	public int dpToPx( int dp ) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    return ( int ) ( dp * ( displayMetrics.density ) + 0.5 );
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.activity_product_details, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Toolbar entries are routed to the same navigation items the base activity handles.
		int id = item.getItemId();
		if ( id == R.id.menu_scan_barcode ) {
			onNavigationItemSelected( R.id.nav_item_scan_barcode );
			return true;
		}
		else if ( id == R.id.menu_search_product ) {
			onNavigationItemSelected( R.id.nav_item_search_article );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onJumpBackToCategoryPressed( String categoryId ) {

		// if the selected entry is the current product, do not load
		// the catalog entry
		if ( categoryId.equals( mProduct.getId() ) ) {
			return;
		}

		CatalogLoader catalogLoader = new CatalogLoader( this );
		catalogLoader.loadCatalogEntry( categoryId );
	}

	public void onChooseArticlePressed( View source ) {

		// link the ArticlesListActivity with selected Article
		Intent intent = new Intent( this, ArticlesListActivity.class );
		// The product is passed by id, so the list activity looks it up in the cache; the current
		// article may be null. The chosen article comes back under REQUEST_SHOW_ARTICLES.
		intent.putExtra( ArticlesListActivity.EXTRA_PARENT_PRODUCT, mProduct.getId() );
		intent.putExtra( ArticlesListActivity.EXTRA_SELECTED_ARTICLE, mSelectedArticle );
		intent.putExtra( EXTRA_TITLE, mProduct.getLabel() );

		startActivityForResult( intent, REQUEST_SHOW_ARTICLES );
	}

	public void onChooseAvailabilityPressed( View source ) {
		if( mSelectedArticle!=null && mSelectedArticle.getStorages().size()>0 ) {
			showStorage();
		}
	}
	
	public void onChoosePriceScalePressed( View source ) {
		if( mSelectedArticle!=null ) {
			// show pricescales
			showPricescale();
		}
	}
	
	/**
	 * Neither code is handled in onActivityResult, so their results only reach super.
	 */
	private static final int REQUEST_SHOW_STORAGE = 1000;
	private static final int REQUEST_SHOW_PRICESCALE =  1001;
	
	private void showStorage() {
		Intent intent = new Intent( this, StorageActivity.class );
		final Integer storagesId = new Integer( 1010 );
		// The article is handed over through MemoryCache under the fixed key "1010", and each call
		// replaces the same entry; the price scale screen uses "1011" in the same way.
		MemoryCache.add( String.valueOf( storagesId ), mSelectedArticle );
		intent.putExtra( StorageActivity.EXTRA_STORAGES_ID, String.valueOf( storagesId ) );

		startActivityForResult( intent, REQUEST_SHOW_STORAGE );
	}
	
	private void showPricescale() {
		Intent intent = new Intent( this, PriceScaleActivity.class );
		final Integer pricescaleId = new Integer( 1011 );
		MemoryCache.add( String.valueOf( pricescaleId ), mSelectedArticle );
		intent.putExtra( PriceScaleActivity.EXTRA_PRICESCALE_ID, String.valueOf( pricescaleId ) );

		startActivityForResult( intent, REQUEST_SHOW_PRICESCALE );
	}

	private void showUnitMeasurement() {
		// The unit values are created on first use, then edited by the unit measurement screen and
		// returned as its result.
		if( mUnitInfoValues == null ) {
			mUnitInfoValues	 = new UnitInfoValues( mSelectedArticle.unitInfo ) ;
		}
		Intent intent = new Intent( this, UnitMeasurementActivity.class );
		intent.putExtra( UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES, mUnitInfoValues );
		startActivityForResult( intent, REQUEST_SHOW_UNIT_MEASUREMENT );
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		
		super.onActivityResult( requestCode, resultCode, data );
		if ( REQUEST_SHOW_ARTICLES == requestCode  ) {
			// RESULT_OK is checked first, so a cancelled result never reaches data.
			if ( RESULT_OK == resultCode && data.hasExtra( ArticlesListActivity.EXTRA_SELECTED_ARTICLE ) ) {

				// The returned article replaces the selection and the whole article UI is rebuilt.
				mSelectedArticle = data.getParcelableExtra( ArticlesListActivity.EXTRA_SELECTED_ARTICLE );
				onArticleChanged();
			}
		}
		else if ( REQUEST_SHOW_UNIT_MEASUREMENT == requestCode ) {
			if ( RESULT_OK == resultCode && data.hasExtra( UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES ) ) {
				
				mUnitInfoValues = data.getParcelableExtra( UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES );
				// A new unit measurement only changes the amount and info text, not the rest of
				// the UI.
				showAmountText();
			}
		}
	}

	/**
	 * This method fires a request to enventa to add to cart the selected
	 * article. The server gives a code back wich gives the client the
	 * possibility to compose the string localized.
	 * 
	 * @param source the view that is vibrated on success
	 */
	public void onAddToCartPressed( final View source ) {
		// Does nothing without a selection; without credentials it opens the login screen and
		// onResume repeats the call once the user is logged in.
		if ( mSelectedArticle == null ) return;
		
		if ( !LoginManager.getInstance().hasUserCredentials() ) {
			mOnAddingToCart = true;
			onNavigationItemSelected( R.id.nav_item_login_and_step_back );
			return;
		}
		
		EditText editView = ( EditText ) mCartContainer.findViewById( R.id.productCount );
		// The amount is sent as the raw text of the count field, without parsing here.
		String amount = editView.getText().toString();
		
		InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
		if ( imm != null ) imm.hideSoftInputFromWindow( editView.getWindowToken(), 0 );

		// Unit info text is sent only when the unit values are valid, null otherwise.
		String unitInfoText = null;
		if( mUnitInfoValues != null && mUnitInfoValues.isValid() ) {
			unitInfoText = mUnitInfoValues.getInfoText();
		}
		
		getCartManager().addToCart( this, new WebLoader( getRemoteDataLoader() ) {

			@Override
			public void onResult( Response result ) {
				// The server's message resource, when it resolves, is appended to the fixed
				// added-to-cart text; the badge is then updated with animation.
				String message = Utils.getStringResource( result.messageResId, ProductDetailsActivity.this );
				Utils.vibrate( source );
				String text = ProductDetailsActivity.this.getString( R.string.article_added_to_cart );
				if( message!=null ) text+= " " + message;
				Toast.makeText( ProductDetailsActivity.this, text, Toast.LENGTH_LONG ).show();
				updateBadgeView( true );
			}

			@Override
			public void onError( Throwable error, RemoteDataLoader.Request... requests ) {
				// Failures show a dialog built from the error and the failed requests.
				BasicErrorHandler handler = new BasicErrorHandler( ProductDetailsActivity.this );
				handler.setCause( error );
				handler.setRequests( requests );
				handler.prepareDialog().show();
			}
		}, mSelectedArticle.artId, amount, unitInfoText );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Adapter positions start after the header rows, so the header count is subtracted before
		// asking for the view type.
		int realPosition = position - mListView.getHeaderViewsCount();
		int type = mProductListAdapter.getItemViewType( realPosition );
		switch ( type ) {

			// resource entry
			case ProductListAdapter.TYPE_RESOURCE: {
				Resource res = ( Resource ) mProductListAdapter.getItem( realPosition );

				// Any throwable from parsing the URL or starting the viewer is swallowed, so a
				// missing handler app does nothing.
				Intent webIntent = new Intent( Intent.ACTION_VIEW );
				String urlString = res.getResourceUrl();
				try {
					webIntent.setData( Uri.parse( urlString ) );
					startActivity( webIntent );
				}
				catch ( Throwable nevermind ) {}

				break;
			}

			// accessories entry
			case ProductListAdapter.TYPE_ACCESSORY: {
				Accessories accessories = ( Accessories ) mProductListAdapter.getItem( realPosition );
				// Accessories without a parent are ignored; otherwise the catalog entry of the
				// parent is loaded for that accessory.
				if ( accessories.hasParent() ) {
					String catalogId = accessories.getParentId();
					CatalogLoader loader = new CatalogLoader( this );
					loader.loadCatalogEntryOfArticle( catalogId, accessories );
				}
				break;
			}

		}
	}

	@Override
	public void onTreeNavigationDismissed() {

	}

	@Override
	public void onBackPressed() {
		// When the sliding menu is closed, back first closes an open tree navigation before
		// leaving the screen.
		if ( !getSlidingMenu().isMenuShowing() ) {
			if ( mTreeNavigation != null && mTreeNavigation.isNavigationShown() ) {
				mTreeNavigation.hide();
				return;
			}
		}

		super.onBackPressed();
	}

	private void onShowFullScreenImage( Uri uri ) {
		// Images are shown in the fullscreen web view by URL.
		Intent intent = new Intent( this, FullscreenWebViewActivity.class );
		intent.putExtra( FullscreenWebViewActivity.EXTRA_URL, uri.toString() );
		startActivity( intent );
	}

	private View addGridViewRow( LinearLayout table, int labelId, CharSequence value ) {
		return addGridViewRow( table, getString( labelId ), value );
	}
	
	/**
	 * The row is inflated against the container for its layout params but attached explicitly, and
	 * returned so callers can reach its value view.
	 */
	private View addGridViewRow( LinearLayout gridContainer, CharSequence label, CharSequence value ) {
		LayoutInflater inflater = LayoutInflater.from( this );
		View row = inflater.inflate( R.layout.product_details_grid_row, gridContainer, false );
		TextView labelView = ( TextView ) row.findViewById( android.R.id.text1 );
		TextView valueView = ( TextView ) row.findViewById( android.R.id.text2 );

		labelView.setText( label );
		valueView.setText( value );

		gridContainer.addView( row );
		return row;
	}
	
	private View addGridViewRowPrice( LinearLayout gridContainer, int labelId, CharSequence value ) {
		return addGridViewRowPrice( gridContainer, getString( labelId ), value );
	}
	

	/**
	 * Same as addGridViewRow but with the price row layout that carries the priceScaleInfo button.
	 */
	private View addGridViewRowPrice( LinearLayout gridContainer, CharSequence label, CharSequence value ) {
		LayoutInflater inflater = LayoutInflater.from( this );
		View row = inflater.inflate( R.layout.product_details_grid_row_price, gridContainer, false );
		TextView labelView = ( TextView ) row.findViewById( android.R.id.text1 );
		TextView valueView = ( TextView ) row.findViewById( android.R.id.text2 );
		Button storageButton = ( Button ) row.findViewById( R.id.priceScaleInfo );

		labelView.setText( label );
		valueView.setText( value );

		gridContainer.addView( row );
		return row;
	}
}
