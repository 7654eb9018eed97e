/*
 * Shows a downloaded book as swipeable pages. It checks the BOOK_ID extra, then loads the book's
 * HTML on a worker pool, either from the local cache or page by page from the server. The text is
 * split into screen-sized pages with Pagination and handed to a ViewPager through EndLessAdapter.
 * The reading position is kept as a character offset in startText, saved to preferences as a
 * bookmark and mapped back to a page after every layout. A settings panel edits a preview copy of
 * font, size and background; page turns also drive a time-limited interstitial ad, and dialogs
 * send feedback and fetch the book's notes.
 */
package com.velrono;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookActivity extends AppCompatActivity implements View.OnClickListener {
	SharedPreferences mPreferences;
	TextView tvContent, tvContent1;
	TextView tvCur, tvMax;
	Button btnApply, btnCancel;
	SeekBar sbPages;
	ImageView btnReport ;
	ImageView btnBack, btnBookmark, btnNight;
	ImageView btnSet, btnBG1, btnBG2, btnBG3, btnBG4, btnTextUp, btnTextDown, btnNote;
	TextView txtFont1,txtFont2,txtFont3,txtSample;
	ScrollView setBar;
	LinearLayout topBar;
	RelativeLayout bottomBar;
	/**
	 * fg_setting_page stops seek-bar jumps from stacking. fg_full_load becomes true only once
	 * every server page is in content. fg_landscape means each pager item shows two text pages.
	 */
	boolean fg_setting_page = false, fg_full_load=false, fg_landscape=false;
	CharSequence mText;
	TextPaint paint;
	int book_id_int ;
	/**
	 * current_page is the pager position, which in landscape is a two-page spread, so its first
	 * text page index is current_page * 2.
	 */
	int w, h,current_page;
	float sm, ls;
	int textSize, textTypeSample;
	int textSizeSample, textType, textBG, textBGSample;
	boolean  pad;
	boolean fg_night, fg_cancel;
	/**
	 * Last ViewPager scroll state, used both to spot a finished page turn and to ignore taps while
	 * a scroll is in progress.
	 */
	int last_state;
	/**
	 * Time the activity was set up; showAD shows nothing during the first 20 seconds after it.
	 */
	long startTime;
	Pagination mPagination;
	/**
	 * Character offset of the first character on the current page. This, not a page number, is
	 * stored as the bookmark, so it still points to the same text after re-pagination with another
	 * font or size.
	 */
	int startText;
	ExecutorService executorService;
	Handler mHandler;
	private EndLessAdapter mPagerAdapter;
	private ViewPager mPager;
	/**
	 * Next page to fetch, and the page count read from the last fetched page; load_book_max is
	 * replaced as each page reports the total.
	 */
	int load_book_page,load_book_max;
	String book_id ;
	String KEY_SET_BG= "KEY_SET_BG" ;
	String KEY_SET_FONT= "KEY_SET_FONT" ;
	String KEY_SET_SIZE ="KEY_SET_SIZE";
	/**
	 * content accumulates the book HTML being loaded; str_notes caches fetched notes so the notes
	 * dialog fetches them at most once per activity.
	 */
	String content = "", str_notes="";
	/**
	 * Set once the initial load is scheduled, so onCreate schedules it only once.
	 */
	boolean fg_loading = false;
	InterstitialAd mYandexInterstitialAd;
	String yandex_id = "YANDEX_AD_UNIT_ID" ;
	/**
	 * True only between a successful ad load and the next show, click, failure or new request;
	 * displayInterstitial checks it before showing.
	 */
	boolean yandex_loaded=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		fg_full_load=false;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		fg_landscape=mPreferences.getBoolean(util.KEY_SET_ORIENT,false);
		// When landscape is wanted but not yet in force, the orientation is requested and onCreate
		// returns before any view is wired or the book loaded, so this pass does no further setup.
		if (fg_landscape) {
			if ( getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				Log.i("***START","SET LANDSCAPE");
				return;
			}
		}else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mHandler = new Handler();
		// Page download, pagination, feedback and notes all run on this pool; onDestroy shuts it
		// down.
		executorService = Executors.newFixedThreadPool(5);
		setBar = findViewById(R.id.setBar);
		initSetBar();

		tvContent = findViewById(R.id.tvContent);
		tvContent1 = findViewById(R.id.tvContent1);
		topBar = findViewById(R.id.topBar);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBookmark = findViewById(R.id.btnBookMark);
		btnBookmark.setOnClickListener(this);
		btnNight = findViewById(R.id.btnNight);
		btnNight.setOnClickListener(this);
		btnSet = findViewById(R.id.btnSet);
		btnSet.setOnClickListener(this);
		btnReport = findViewById(R.id.btnReport);
		btnReport.setOnClickListener(this);
		btnNote = findViewById(R.id.btnNote) ;
		btnNote.setOnClickListener(this);
		bottomBar = findViewById(R.id.bottomBar);

		tvCur = findViewById(R.id.tvCur);
		tvMax = findViewById(R.id.tvMax);
		sbPages = findViewById(R.id.sbPages);
		// Seek-bar progress is 1-based and pager positions are 0-based, so progress 5 selects item
		// 4.
		sbPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				Log.i("SEEK","SEEk:"+progress+" B:"+fromUser);

				// Only user drags move the pager. onPageSelected also sets the progress, but that
				// call arrives with fromUser false, so it does not loop back. The jump is posted,
				// and fg_setting_page drops further drag events until it has run.
				if(fromUser) {
					if(fg_setting_page) return;
					fg_setting_page = true;
					sbPages.post(new Runnable() {
						@Override
						public void run() {
							mPager.setCurrentItem(progress-1,false);
							fg_setting_page = false;
						}
					});
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		current_page = 0;
		mPager = findViewById(R.id.mPager);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				current_page = position;
				tvCur.setText("" + (current_page + 1));
				sbPages.setProgress(current_page+1);
				// The pager position is mapped to the Pagination index of its first text page; in
				// landscape, item 3 starts at text page 6.
				if (fg_landscape) {
					bookPage page = mPagination.get(current_page * 2);
					startText = page.pos;
				}else {
					bookPage page = mPagination.get(current_page);
					startText = page.pos;
				}

				// For a partial book, reaching the last loaded page prompts for a reload.
				// Landscape example: with 10 loaded pages, item 4 gives (4+1)*2 = 10, which is not
				// below 10, so the prompt appears; item 3 gives 8 and returns.
				if(!fg_full_load){
					if (fg_landscape) {
						if ((current_page + 1)*2 < mPagination.size()) return;
					} else if (current_page < mPagination.size() - 1) return;

					showError("Необходимо догрузить страницы книги");
					askReloadBook();
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Any scroll activity hides both bars.
				bottomBar.setVisibility(View.INVISIBLE);
				topBar.setVisibility(View.INVISIBLE);
				// SETTLING followed by IDLE means a swipe has finished animating to its page,
				// which is the moment an ad may be shown.
				if(last_state==ViewPager.SCROLL_STATE_SETTLING && state==ViewPager.SCROLL_STATE_IDLE) {
					showAD();
				}
				last_state = state;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		book_id="";
		Intent mIntent = getIntent();
		if (mIntent != null) {
			Bundle extras = mIntent.getExtras();
			if ( extras != null) {
				book_id = extras.getString("BOOK_ID","");
			}
		}
		// A missing or non-numeric id closes the activity after half a second, and the return
		// skips all remaining setup.
		if (book_id.length() == 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 500);
			return;
		}else{
			book_id_int = 0;
			try {
				book_id_int = Integer.parseInt(book_id);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 500);
				return;
			}
		}
		// readSettings copies saved values into the sample fields, setSample previews them and
		// setSettings writes them back, which also stores the defaults on first run. setTextStyle
		// must run before loading, because makePages measures pages with tvContent's paint.
		readSettings();
		setSample();
		setSettings();
		setTextStyle(tvContent);
		startTime = System.currentTimeMillis();
		// initAD pushes the ad time limit 20 seconds ahead before requesting the first ad.
		initAD();
		// The load is posted with a 500 ms delay, so it runs only after onCreate has returned.
		if (!fg_loading) {
			fg_loading = true;
			tvContent.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadBook();
				}
			}, 500);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Volume keys are consumed on both down and up, so they never change the volume. Only the
		// down event turns a page: volume up goes forward, volume down goes back.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					setPage(1);
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					setPage(-1);
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Moves one pager item forward or back with animation, and does nothing before the adapter
	 * exists or at either end.
	 */
	void setPage(int val) {
		if (mPager.getAdapter() == null) return; // still loading
		if (current_page<=0 && val < 0) return;
		if (current_page >= mPager.getAdapter().getCount()-1 && val >0) return;
		mPager.setCurrentItem(current_page+val,true);
	}

	/**
	 * Scales by densityDpi / 160, so at 480 dpi, 4 dp becomes 12 px.
	 */
	public float convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	@Override
	public void onBackPressed() {
		// Leaving at an offset different from the saved bookmark asks whether to save it;
		// otherwise the activity closes at once.
		int mark = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0);
		Log.i("BOOKMARK", "LAST:" + mark + "  -  CURRENT:" + startText);
		if(mark!= startText) askBookmark();
		else super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (mPagerAdapter != null) setBookMark(startText); // before the book is laid out there is no position yet
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (executorService != null) executorService.shutdown();
		super.onDestroy();
	}

	/**
	 * Runs on the worker pool. It parses content as HTML, lays it out with Pagination, and records
	 * page bounds only for a full book. Widgets are touched only in the block posted to mHandler,
	 * which sets the page count (halved and rounded up in landscape, so 7 pages give 4), installs
	 * a new adapter and only then jumps to the bookmark, since restoreBookMark needs both
	 * mPagination and the adapter.
	 */
	Runnable splitPages(final ProgressDialog pd) {
		return new Runnable() {
			public void run() {
				final Spanned spanned = Html.fromHtml(content);
				mText = TextUtils.concat(spanned);
				mPagination = new Pagination(mText, w, h, paint, sm, ls, pad);
				mPagination.layout(mPreferences,book_id);
				if (fg_full_load){
					setPaginationState(1);
				}else setPaginationState(0);
				mHandler.post(new Runnable() {
					public void run() {
						try {
							pd.dismiss();
							tvCur.setText("1");
							if (fg_landscape) {
								int max = (int) Math.ceil(mPagination.size() / 2.0f);
								tvMax.setText("" + max);
								sbPages.setMax(max);
							}else {
								tvMax.setText("" + mPagination.size());
								sbPages.setMax(mPagination.size());
							}
							mPagerAdapter = new EndLessAdapter(BookActivity.this);
							mPager.setAdapter(mPagerAdapter);
							restoreBookMark();
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			}
		};
	}

	void makePages() {
		try {
			if (fg_landscape) {
				// Page width is the text view's width less three times 4 dp (36 px at 480 dpi);
				// landscape measures tvContent1, one half of the spread. The paint always comes
				// from tvContent, so that view must already carry the chosen font and size.
				w = tvContent1.getWidth() - (int) (3 * convertDpToPixel(4));
				h = tvContent1.getHeight();
			}else {
				w = tvContent.getWidth() - (int) (3 * convertDpToPixel(4));
				h = tvContent.getHeight();
			}
			paint = tvContent.getPaint();
			sm = 1.0f;
			ls = 0.0f;
			pad = true;
			fg_cancel = false;

			// This dialog cannot be cancelled; splitPages dismisses it once the layout is done.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Необходимо подождать");
			pd.setMessage("Разметка страниц...");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			executorService.submit(splitPages(pd));
		}catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * The dialog is built here but shown by loadPages only when the book must be fetched from the
	 * server. Stopping or cancelling only sets fg_cancel, which the loader checks before each
	 * page, so the page in progress is still finished.
	 */
	void loadBook(){
		fg_cancel=false;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("Необходимо подождать");
		pd.setMessage("Загрузка страниц...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog){
				fg_cancel=true;
			}
		});
		pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Остановить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fg_cancel=true;
			}
		});
		executorService.submit(loadPages(book_id,pd));
	}

	Runnable loadPages(final String book_id,final ProgressDialog pd) {
		return new Runnable() {
			public void run() {
				try {
					Log.i("LOAD PAGES","BOOK ID:"+book_id);
					load_book_page = 1;
					load_book_max = 1;

					// Cache slot 0 holds a complete book; slots 1 and up hold single server pages,
					// kept while a download is incomplete.
					content = util.readBookPage(BookActivity.this, book_id,0);
					if( content.length()==0){
						// show progress dlg
						mHandler.post(new Runnable() {
							public void run() {
								pd.show();
							}
						});

						// load_book_max starts at 1 and is replaced by the count read from each
						// page. The loop therefore runs until the reported last page, a cancel, an
						// error, a failed status or a removed book.
						while (load_book_page<=load_book_max && !fg_cancel) {
							Document doc;
							String page = util.readBookPage(BookActivity.this, book_id, load_book_page);
							// Pages missing from the cache are downloaded, stripped of form, img
							// and br elements, and cached by number, so an interrupted download
							// resumes at the first missing page.
							if (page.length()==0) {
								Log.i("LOAD PAGES","BOOK PAGE:"+load_book_page);
								Connection.Response resp = Jsoup.connect("http://"+util.HOST_DOMAIN+"/read_book.php?id=" + book_id + "&p=" + load_book_page)
										.timeout(20000)
										.method(Connection.Method.GET)
										.execute();
								if (resp.statusCode() != 200) {
									showError("Ошибка соединения");
									break;
								}
								doc = resp.parse();

								// Clear a doc from non essential info
								Elements content = doc.getAllElements();
								for (int j=0;j<content.size();j++) {
									Element e = content.get(j);
									if (e.nodeName().equals("form")) e.remove();
									if (e.nodeName().equals("img")) e.remove();
									if (e.nodeName().equals("br")) e.remove();
								}

								page = doc.body().html();
								util.saveBookPage(BookActivity.this,page, book_id, load_book_page);
							} else {
								Log.i("LOAD PAGES","BOOK CACHE PAGE:"+load_book_page);
								doc = Jsoup.parse(page);
							}
							// read number of last page
							Element nav = doc.getElementsByClass("navigation").first();
							Element e = nav.child(nav.children().size() - 2);
							String max = e.text();
							load_book_max = Integer.parseInt(max);
							Log.i("MAX","MAX:"+e.text()+"  INT:"+load_book_max);

							// Here content is the String field, because the Elements variable of
							// the same name is scoped to the download branch above. Only the first
							// MsoNormal element of each page is appended.
							Element art = doc.getElementsByClass("MsoNormal").first();
							content += art.html();
							mHandler.post(new Runnable() {
								public void run() {
									pd.setMax(load_book_max);
									pd.incrementProgressBy(1);
								}
							});

   							load_book_page++;

							// The removal notice is checked only in the first two pages; when it
							// is found, the activity finishes and the loop stops.
							if (load_book_page<3 && (content.contains("Приносим свои извинения за доставленные неудобства"))) {
								showError("Приносим свои извинения за доставленные неудобства\n"+
										   "Эта книга удалена по требованию правообладателя");
								finish();
								break;
							}
						}
						// loaded full book
						if (load_book_page > load_book_max) {
							util.saveBookPage(BookActivity.this, content, book_id, 0);
							for (int i=1;i<=load_book_max;i++) {
								util.delBookPage(BookActivity.this, book_id, i);
							}
							fg_full_load=true;
						}
					}else {
						Log.i("LOAD PAGES","BOOK CACHE FULL:");
						fg_full_load=true;
					}
				}catch(Exception e) {
					e.printStackTrace();
					// The page being handled when the error occurred is dropped from the cache, so
					// a retry downloads it again.
					util.delBookPage(BookActivity.this, book_id, load_book_page);
				}
				// Whatever was loaded is still paginated, so a partial book can be read up to its
				// last loaded page.
				if (!fg_full_load) showError("Книга загружена не полностью!");
				mHandler.post(new Runnable() {
					public void run() {
						try {
							pd.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						makePages();
					}
				});
			}
		};
	}

	/**
	 * Downloads the whole book as a windows-1251 text file through Ion, unless slot 0 already
	 * holds it. Progress is reported as a percentage: 512 of 2048 bytes gives 25. On success the
	 * text is cached and paginated; on failure the activity closes.
	 */
	void loadFile(final String book_id,final ProgressDialog pd) {
		Log.i("LOAD FILE","BOOK ID:"+book_id);
		content = util.readBookPage(BookActivity.this, book_id,0);
		if (content.length()==0) {
			String book_url = "http://" + util.HOST_DOMAIN + "/books_txt/" + book_id + ".txt";
			Ion.with(this)
					.load(book_url)
					.progressHandler(new ProgressCallback() {
						@Override
						public void onProgress(long downloaded, long total) {
							pd.setProgress((int) (100 * downloaded / (float) total));
						}
					})
					.asString(Charset.forName("windows-1251"))
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String data) {
							pd.dismiss();
							if (data != null) {
								content = data;
								util.saveBookPage(BookActivity.this, content, book_id, 0);
								fg_full_load = true;
								makePages();
							} else {
								showError("Ошибка загрузки книги.\nПопробуйте позже");
								finish();
							}
						}
					});
		}else {pd.dismiss();
			fg_full_load=true;
			makePages();
		}
	}

	/**
	 * Posts the toast to the main thread, so worker runnables can call it.
	 */
	void showError(final  String err_str) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(BookActivity.this,err_str,Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Taps during a scroll are ignored. Otherwise a tap closes the settings panel and toggles the
	 * top and bottom bars together.
	 */
	void tapPage() {
		if(last_state!= ViewPager.SCROLL_STATE_IDLE) return;
		Log.i("PAGES","CLICK");
		if (setBar.getVisibility()== View.VISIBLE) setBar.setVisibility(View.INVISIBLE);
		if (bottomBar.getVisibility()==View.VISIBLE){
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
		}else {
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves a character offset, not a page number, under the key built from util.KEY_BOOK_MARK and
	 * book_id; commit writes synchronously.
	 */
	void setBookMark(int  cur) {
		Log.i("SET","PAGE:"+current_page+" BOOk mARK:"+cur);
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(String.format(util.KEY_BOOK_MARK,book_id),  cur);
		editor.commit();
	}

	/**
	 * Finds the page holding the saved offset: the first page starting after it, stepped back by
	 * one, or the last page if none starts after it. With starts 0, 1200 and 2400 and a mark of
	 * 1500, i stops at 2 and steps back to 1 (pager item 0 in landscape). A mark of 5000 lands on
	 * page 2.
	 */
	void restoreBookMark() {
		startText =mPreferences.getInt(String.format(util.KEY_BOOK_MARK,book_id),0);
		Log.i("RESTORE","BOOk mARK:"+startText);
		for(int i=0; i<mPagination.size();i++) {
			bookPage b = mPagination.get(i);
			if(b.pos>startText || i==mPagination.size()-1) {
				if(i>0 && b.pos>startText) i--;
				if (fg_landscape) mPager.setCurrentItem(i/2);
				else mPager.setCurrentItem(i);
				Log.i("RESTORE","SET PAGE:"+i);
				break;
			}
		}
	}
	/**
	 * Dispatches the top-bar buttons by identity. Bookmark, night and settings return early; the
	 * others fall through the remaining checks.
	 */
	@Override
	public void onClick(View v) {
		if(v == btnBack) {
			onBackPressed();
		}

		if(v == btnBookmark) {
			setBar.setVisibility(View.INVISIBLE);
			setBookMark(startText);
			return;
		}

		if(v == btnNight) {
			setBar.setVisibility(View.INVISIBLE);
			// XOR with true flips the night flag.
			fg_night ^=true;
			setNightState();
			return;
		}

		if(v == btnSet) {
			if(setBar.getVisibility()== View.VISIBLE) {
				setBar.setVisibility(View.INVISIBLE);
			} else {
				setBar.setVisibility(View.VISIBLE);
			}
			return;
		}

		if(v == btnReport) {
			askReport();
		}

		if(v == btnNote) {
			showNotes();
		}
	}

	/**
	 * Applies the chosen size and font family (1 and 2 select named families, any other value the
	 * default one), plus a light or dark text colour depending on night mode.
	 */
	void setTextStyle(TextView tvContent){
		tvContent.setTextSize(textSize);

		switch (textType) {
			case 1:
				tvContent.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
				break;
			case 2:
				tvContent.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
				break;
			default:
				tvContent.setTypeface(Typeface.create("Georgia", Typeface.NORMAL));
				break;
		}
		if(fg_night) tvContent.setTextColor(0xfff0f0f0); else tvContent.setTextColor(0xff202020);
	}

	/**
	 * Night mode always uses a flat dark background. Otherwise textBG 2 to 4 picks a drawable, and
	 * any other value picks the first.
	 */
	void setBG(View v) {
		if (fg_night) v.setBackgroundColor(0xff202020);
		else
			switch (textBG) {
				case 2:	v.setBackgroundResource(R.drawable.bg_text2); break;
				case 3: v.setBackgroundResource(R.drawable.bg_text3); break;
				case 4: v.setBackgroundResource(R.drawable.bg_text4); break;
				default: v.setBackgroundResource(R.drawable.bg_text1);
			}
	}

	/**
	 * Restyles only the page views currently attached to the pager; each is expected to hold the
	 * three page text views.
	 */
	void setNightState() {
		if (fg_night) btnNight.setImageResource(R.drawable.btn_sun);
		else btnNight.setImageResource(R.drawable.btn_night);

		int count = mPager.getChildCount();
		for (int i = 0; i < count; ++i) {
			View v = mPager.getChildAt(i);
			setBG(v);
			TextView tv = v.findViewById(R.id.tvPageContent);
			setTextStyle(tv);
			tv = v.findViewById(R.id.tvPageContent1);
			setTextStyle(tv);
			tv = v.findViewById(R.id.tvPageContent2);
			setTextStyle(tv);
		}
	}

	void readSettings() {
		// When nothing is saved, the defaults are size 14, font 0 and background 1.
		textSize = mPreferences.getInt(KEY_SET_SIZE, 14);
		textType = mPreferences.getInt(KEY_SET_FONT, 0);
		textBG = mPreferences.getInt(KEY_SET_BG, 1);
		textBGSample=textBG; textTypeSample=textType; textSizeSample=textSize;
	}

	void setSettings() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(KEY_SET_SIZE, textSize);
		editor.putInt(KEY_SET_FONT, textType);
		editor.putInt(KEY_SET_BG, textBG);
		editor.commit();
	}

	/**
	 * Updates only the preview. textTypeSample 0, 1 and 2 select the first, second and third font
	 * buttons and load the matching font from assets.
	 */
	void setSample(){
		txtSample.setTextSize(textSizeSample);
		txtFont1.setSelected(false); txtFont2.setSelected(false); txtFont3.setSelected(false);
		switch (textTypeSample){
			case 1: txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaRegular.ttf"));
				txtFont2.setSelected(true);
				break;
			case 2: txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "TimesNewRomanRegular.ttf"));
				txtFont3.setSelected(true);
				break;
			default: txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "GabrielaRegular.ttf"));
				txtFont1.setSelected(true);
				break;
		}
		switch (textBGSample){
			case 2: txtSample.setBackgroundResource(R.drawable.btn_bg2); break;
			case 3: txtSample.setBackgroundResource(R.drawable.btn_bg3); break;
			case 4: txtSample.setBackgroundResource(R.drawable.btn_bg4); break;
			default: txtSample.setBackgroundResource(R.drawable.btn_bg1);
		}
	}

	void initSetBar(){
		txtSample = findViewById(R.id.txtSample);
		// The empty listener makes the panel consume its own taps.
		setBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("CLICK","SETBAR");
			}
		});
		btnBG1 = findViewById(R.id.btnBG1);
		btnBG1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBGSample = 1;
				setSample();
			}
		});
		btnBG2 = findViewById(R.id.btnBG2);
		btnBG2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBGSample = 2;
				setSample();
			}
		});
		btnBG3 = findViewById(R.id.btnBG3);
		btnBG3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBGSample = 3;
				setSample();
			}
		});
		btnBG4 = findViewById(R.id.btnBG4);
		btnBG4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBGSample = 4;
				setSample();
			}
		});
		btnTextDown = findViewById(R.id.btnTextDown);
		btnTextDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sample size is clamped to 8 here, and to 40 by the text-up button.
				textSizeSample--;
				if (textSizeSample<8) textSizeSample =8;
				setSample();
			}
		});
		btnTextUp = findViewById(R.id.btnTextUp);
		btnTextUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSizeSample++;
				if (textSizeSample>40) textSizeSample =40;
				setSample();
			}
		});
		txtFont1 = findViewById(R.id.btnFont1);
		txtFont1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textTypeSample = 0;
				txtFont1.setSelected(true); txtFont2.setSelected(false); txtFont3.setSelected(false);
				setSample();
			}
		});
		txtFont2 = findViewById(R.id.btnFont2);
		txtFont2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textTypeSample = 1;
				txtFont1.setSelected(false); txtFont2.setSelected(true); txtFont3.setSelected(false);
				setSample();
			}
		});
		txtFont3 = findViewById(R.id.btnFont3);
		txtFont3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textTypeSample = 2;
				txtFont1.setSelected(false); txtFont2.setSelected(false); txtFont3.setSelected(true);
				setSample();
			}
		});
		btnApply = findViewById(R.id.btnApply);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A background-only change needs no relayout, so the visible pages are just
				// restyled. A size or font change alters page breaks, so the stored pagination is
				// reset, tvContent is restyled for measuring, and the book is reloaded and
				// paginated again.
				if(textSizeSample==textSize && textTypeSample==textType){
					textBG = textBGSample;
					setNightState();
				}else{
					textSize = textSizeSample;
					textType = textTypeSample;
					textBG = textBGSample;
					// Reset to start Page
					util.resetPaginationState(mPreferences);
					setTextStyle(tvContent);
					loadBook();
				}
				// Settings are saved in both cases, and then the panel closes.
				setSettings();
				setBar.setVisibility(View.INVISIBLE);
			}
		});
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Pushes the stored ad time 20 seconds into the future, which showAD treats as not yet due.
	 */
	void resetADLimit() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(util.KEY_AD_TIME,System.currentTimeMillis()+20000);
		editor.commit();
	}

	/**
	 * Pushes back the ad limit, registers the listener and requests the first ad. Dismissal
	 * requests the next ad at once, while a click, leaving or returning only clears the loaded
	 * flag.
	 */
	void initAD(){
		resetADLimit();
		mYandexInterstitialAd = new InterstitialAd(this);
		mYandexInterstitialAd.setAdUnitId(yandex_id);
		mYandexInterstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
			@Override
			public void onAdLoaded() {
				yandex_loaded =true;
				Log.i("***ADS YANDEX","LOADED");
			}
			@Override
			public void onAdFailedToLoad(AdRequestError adRequestError) {
				yandex_loaded =false;
				Log.i("***ADS YANDEX ERROR","TXT:"+adRequestError.getDescription());
			}
			@Override
			public void onAdShown() { }
			@Override
			public void onAdDismissed() { yandex_loaded=false; loadYandexAD(); }
			@Override
			public void onAdClicked() { yandex_loaded=false; }
			@Override
			public void onLeftApplication() { yandex_loaded=false; }
			@Override
			public void onReturnedToApplication() { yandex_loaded=false; }
			@Override
			public void onImpression(ImpressionData impressionData) { }
		});
		loadYandexAD();
	}

	void loadYandexAD(){
		yandex_loaded =false;
		AdRequest adRequest = new AdRequest.Builder().build();
		mYandexInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Shows a ready ad. If none is loaded, it delays the next attempt by 20 seconds and requests a
	 * new ad.
	 */
	void displayInterstitial() {
		if (yandex_loaded ) {
			mYandexInterstitialAd.show();
			yandex_loaded=false;
		}else{
			resetADLimit();
			loadYandexAD();
		}
	}

	/**
	 * Three checks gate the ad: ad-free builds skip it, the first 20 seconds after startTime are
	 * skipped, and the stored time must have passed. Showing an ad moves that time 7 minutes
	 * (420000 ms) ahead. With a stored time of T+420000, a call at T+300000 gets a negative diff
	 * and returns.
	 */
	public void showAD(){
		if(util.AD_FREE) return;
		long cur = System.currentTimeMillis();
		if(cur-startTime<20000) {Log.i("***ADS","START DELAY:"+(cur-startTime));
			return;
		}
		long diff,last = mPreferences.getLong(util.KEY_AD_TIME,0);
		Log.i("AD","LAST TIME:"+last);
		diff = cur-last;
		Log.i("AD","AD time:"+diff);
		if (diff>0) {
			Log.i("AD","***SHOW AD");
			mHandler.post(new Runnable() {
				public void run() {
					displayInterstitial();
				}
			});
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(util.KEY_AD_TIME,cur+420000);
			editor.commit();
		}
	}

	/**
	 * First step of feedback; confirming opens askSendReport.
	 */
	void askReport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Обратная связь");
		builder.setMessage("Если у Вас есть пожелания, предложения или нарекания по программе, а так же отдельной книге, то Вы можете написать нам");
		builder.setPositiveButton("Написать", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askSendReport();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Sends the entered address and message on the worker pool through doSend.
	 */
	void askSendReport() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View reportView = inflater.inflate(R.layout.report_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Обратная связь");
		builder.setView(reportView);
		builder.setPositiveButton("Отправить",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TextView edMail = reportView.findViewById(R.id.txtMail);
						TextView txtMessage = reportView.findViewById(R.id.txtMessage);
						executorService.submit(doSend(edMail.getText().toString(), txtMessage.getText().toString()));
						dialog.dismiss();
					}
			});
		builder.setNegativeButton("Отмена",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
	}

	/**
	 * Posts the message with the book id and a fixed code field, and reports every outcome by
	 * toast.
	 */
	Runnable doSend(final String str_email, final String str_text) {
		return new Runnable() {
			public void run() {
				try {
					Log.i("SEND","REPOST:"+str_email+"  TEXT:"+str_text);
					Connection.Response resp = Jsoup.connect("http://"+util.HOST_DOMAIN+"/rep.php")
							.timeout(20000)
							.method(Connection.Method.POST)
							.data("code","REPORT_CODE")
							.data("mail", str_email)
							.data("text", str_text)
							.data("id", book_id)
							.execute();
					if (resp.statusCode() != 200) {
						showError("Ошибка соединения");
						return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					showError("Ошибка сервера\nПопробуйте повторить через несколько минут");
					return;
				}
				showError("Ваше сообщение отправлено!");
			}
		};
	}

	/**
	 * Retrying calls loadBook again. Pages cached by the previous try come from the cache, so only
	 * the missing ones are downloaded.
	 */
	void askReloadBook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Книга скачена не полностью");
		builder.setMessage("Попробовать скачать снова?");
		builder.setPositiveButton("Скачать", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						loadBook();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Offers three choices: save and leave, leave without saving, or stay. Both leaving choices
	 * finish the activity, so onPause stores startText either way.
	 */
	void askBookmark() {
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setTitle("Важно");
		builder.setMessage("Добавить закладку?");
		builder.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				setBookMark(startText);
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startText = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0); // onPause keeps the old bookmark
				dialog.dismiss();
				finish();
			}
		});
		builder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * For state 0, an empty string is stored. Otherwise the page starts are joined by commas,
	 * followed by the last page's end: pages 0-1200 and 1200-2400 give 0,1200,2400.
	 */
	void setPaginationState(int state) {
		String s = "";
		if (state != 0){
			int j = mPagination.size();
			for (int i = 0; i < j; i++) {
				bookPage p = mPagination.get(i);
				s += p.start + ",";
				if (i == j - 1)
					s += p.end;
			}
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(String.format(util.KEY_BOOK_STATE, book_id), s);
		editor.commit();
	}

	/**
	 * Fetches the notes page and takes the second child of the first letter_nav_bg element. Its
	 * paragraphs are paired: even ones open an entry with a tab, odd ones close it with a blank
	 * line, and the last paragraph is left out. Five paragraphs p0 to p4 give two entries, p0 with
	 * p1 and p2 with p3. Any failure shows a toast and closes the dialog.
	 */
	Runnable getNotes(final AlertDialog pd) {
		return new Runnable() {
			public void run() {
				try {
					Log.i("DESCRIPTION", "ID:" + book_id);
					Connection.Response resp = Jsoup.connect("http://"+util.HOST_DOMAIN+"/notes.php?id=" + book_id)
							.timeout(20000)
							.method(Connection.Method.GET)
							.execute();
					if (resp.statusCode() != 200) {
						showError("Ошибка соединения");
						return;
					}
					resp.body();
					Document doc = resp.parse();
					Element e = doc.getElementsByClass("letter_nav_bg").first();
					Element l = e.child(1);
					Elements paragraph = l.select("p");
					str_notes="";
					for (int i = 0; i < paragraph.size() - 1; i++) {
						e = paragraph.get(i);
						if (i % 2 == 0) str_notes += "\t" + e.text() + ".\t";
						else str_notes += e.text() + "\n\n";
					}
					Log.i("NOTES", "TEXT:" + str_notes);
					mHandler.post(new Runnable() {
						public void run() {
							pd.setMessage(str_notes);
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
					showError("Ошибка сервера\nПопробуйте позже");
					mHandler.post(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		};
	}

	/**
	 * Shows a placeholder dialog at once, then fills it from str_notes if the notes are cached, or
	 * otherwise from a background fetch.
	 */
	public void showNotes() {
		Log.i("SHOW NOTES","BOOK:"+book_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Примечания");
		builder.setMessage("Загрузка...");
		builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog pd = builder.create();
		pd.show();
		if (str_notes.length() == 0)executorService.submit(getNotes(pd));
		else pd.setMessage(str_notes);
	}
}
