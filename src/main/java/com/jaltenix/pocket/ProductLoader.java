/*
 * Shows the detail screen for one product and holds the product data that screen needs.
 * ProductRecord is seeded from a search or worksite result. Its fetchData then fires many
 * independent ApiClient requests, and each callback calls onAllDataLoaded; that gate marks the
 * record loaded and runs the caller's callback only once every awaited field is non-null.
 * setRecord must come before onCreateView, which reads the record at once. The footer row reads
 * the favorite, guide and certification fields, so the record is expected to have finished
 * fetchData. ProductItemAdapter builds the rows from ItemType values and handles their buttons;
 * before sharing or viewing a PDF it waits on that PDF's load state.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.Basket;
import com.jaltenix.pocket.api.ProFavorites;
import com.jaltenix.pocket.api.ProductFavorites;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.api.WorksiteManager;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductLoader extends BaseFragment {
	/**
	 * Mutable holder for one product, where a null field means "not fetched yet". The gate in
	 * onAllDataLoaded depends on that null convention, so setting a field to null resets it to
	 * pending.
	 */
	public static class ProductRecord {
		String id;
		String title;
		String subtitle;
		/**
		 * Photo URLs shown by the image row and the slideshow. After the gate opens, the extra
		 * URLs are appended, so the main photo, when there is one, stays at index 0.
		 */
		List<URL> imageUrls;
		/**
		 * Staging list that the photo request chain fills. onAllDataLoaded merges it into
		 * imageUrls and sets it back to null.
		 */
		List<URL> extraImageUrls;
		/**
		 * Decoded photos keyed by their index in imageUrls. loadImage fills this map, and only on
		 * the UI thread.
		 */
		Map<Integer, Drawable> images;
		/**
		 * Callbacks waiting for a download that is still running, keyed by image index. A key
		 * being present means a download for that index is in flight. The map is set to null when
		 * no downloads remain.
		 */
		Map<Integer, List<Runnable>> pendingLoads;
		String price;
		/**
		 * Each entry is a two-element array holding a label and its value.
		 */
		List<String[]> specifications;
		List<Map<String, Object>> sources;
		List<Map<String, Object>> accessories;
		boolean loaded;
		/**
		 * A Boolean rather than a boolean, so null can mean "unknown". The gate waits until this
		 * is non-null.
		 */
		Boolean favorite;
		/**
		 * Local path of the PDF with price. It is "" when the request returned no path, and it is
		 * valid only once priceState is Loaded.
		 */
		String pricePdfPath;
		LoadState priceState;
		/**
		 * Same as pricePdfPath, but for the PDF without price, tracked by noPriceState.
		 */
		String noPricePdfPath;
		LoadState noPriceState;
		/**
		 * Kept as text. The stock row tries to parse it as an integer count.
		 */
		String stock;
		String assemblyGuide;
		String drillGuide;
		String certification;

		/**
		 * Goes from NotLoaded to Loading when a PDF request starts, then to Loaded in that
		 * request's callback. Share and view actions poll for Loaded before using the path.
		 */
		enum LoadState{
			NotLoaded,
			Loading,
			Loaded
		};

		/**
		 * Copies what a search result already knows, including its favorite flag. Sources,
		 * accessories, extra photos, guides and certification stay null here, so fetchData
		 * requests them.
		 */
		public ProductRecord(ResultScreen.Product product) {
			super();

			setLoaded(false);
			setId(product.getReference());
			setTitle(product.getTitle());
			setSubtitle(product.getSummary());
			// Without a result image, imageUrls stays null until the photo callback replaces it.
			if(product.getImageUrl() != null) {
				List<URL> imageUrls = new ArrayList<>();
				imageUrls.add(product.getImageUrl());
				setImageUrls(imageUrls);
			}
			setPrice(product.getPrice());
			setStock(product.getStock());
			setSpecifications(product.getDetails());
			setFavorite(product.getFavorite());
			setPriceState(LoadState.NotLoaded);
			setNoPriceState(LoadState.NotLoaded);
		}


		/**
		 * Built from a worksite result. Unlike the other constructor it leaves favorite null, so
		 * fetchData always checks the favorite state for these records.
		 */
		public ProductRecord(WorkplaceResultScreen.Product product) {
			super();

			setLoaded(false);
			setId(product.getReference());
			setTitle(product.getName());
			setSubtitle(product.getDescription());
			if(product.getImageUrl() != null) {
				List<URL> imageUrls = new ArrayList<>();
				imageUrls.add(product.getImageUrl());
				setImageUrls(imageUrls);
			}
			setPrice(product.getPrice());
			setStock(product.getStockStatus());
			setSpecifications(product.getSpecs());
			setPriceState(LoadState.NotLoaded);
			setNoPriceState(LoadState.NotLoaded);
		}

		/**
		 * Downloads and caches the photo at one index, and lets several callers share a single
		 * download. Example: if calls A and B for index 1 both arrive before the download ends, A
		 * starts the thread and queues itself, B only queues, and both run once the image is
		 * stored. It must be called on the UI thread, since the maps are plain unsynchronized
		 * HashMaps, and imageUrls must contain the index.
		 */
		public void loadImage(int index, final Activity activity, final Runnable onLoaded) {

			// Cache hit: the callback runs synchronously and nothing is downloaded.
			if(images != null && images.get(index) != null) {
				if(onLoaded != null)
					onLoaded.run();
				return;
			}

			if(pendingLoads == null)
				pendingLoads = new HashMap<>();

			// A download for this index is already running, so this caller only joins its queue.
			if(pendingLoads.get(index) != null) {
				pendingLoads.get(index).add(onLoaded);
				return;
			}

			// First requester for this index: it creates the queue, which also marks the download
			// as in flight.
			pendingLoads.put(index, new ArrayList<Runnable>());
			pendingLoads.get(index).add(onLoaded);

			// Runs the download on a plain thread so the network read and the decode stay off the
			// UI thread.
			new Thread(
					new Runnable() {
						@Override
						public void run() {

							Drawable drawable = null;
							BufferedInputStream bufferedInputStream = null;
							try {
								// openStream blocks until the server answers, which is why this
								// code runs on the background thread.
								bufferedInputStream = new BufferedInputStream(imageUrls.get(index).openStream());
								drawable = new BitmapDrawable(activity.getResources(),
										BitmapFactory.decodeStream(bufferedInputStream));
								bufferedInputStream.close();
							} catch (IOException e) 	{
								e.printStackTrace();
							}

							// The image map and the queue are shared with the UI thread that reads
							// and fills them, so both are updated there.
							final Drawable image = drawable;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(images == null)
										images = new HashMap<Integer, Drawable>();

									// The stored value may be null after a failed download or
									// decode. Waiting callbacks run anyway and see no image.
									images.put(index, image);

									if(pendingLoads != null) {
										// This code already runs on the UI thread, so
										// runOnUiThread executes each queued callback at once, in
										// the order it was queued.
										for (Runnable r : pendingLoads.get(index)) {
											activity.runOnUiThread(r);
										}

										pendingLoads.remove(index);
										// Dropping the empty map lets the next loadImage call
										// create a fresh one.
										if (pendingLoads.size() == 0)
											pendingLoads = null;
									}
								}
							});
						}
					}
			).start();
		}

		public void setPriceState(LoadState priceState) {
			this.priceState = priceState;
		}

		public void setFavorite(Boolean favorite) {
			this.favorite = favorite;
		}

		// Marks the record as loaded once every fetched field is available
		void onAllDataLoaded(Runnable onLoaded) {
			// Every fetchData callback calls this method, and each null check stands for one
			// request that has not answered yet. Only the callback that fills the last missing
			// field gets past all of them. Example: if certification is the only null field, every
			// earlier callback returns here, and the certification callback opens the gate.
			if(title == null)
				return;

			if(subtitle == null)
				return;

			if(imageUrls == null)
				return;

			if(specifications == null)
				return;

			if(accessories == null)
				return;

			if(sources == null)
				return;

			if(stock == null)
				return;

			if(price == null)
				return;

			if(extraImageUrls == null)
				return;

			if(favorite == null)
				return;

			if(assemblyGuide == null)
				return;

			if(drillGuide == null)
				return;

			if(certification == null)
				return;

			// The extras join after the main photo, in the order they were collected: ambiances,
			// extra photos, then app photos.
			imageUrls.addAll(extraImageUrls);
			setExtraImageUrls(null);

			// extraImageUrls is now null, so any callback that arrives later stops at that check.
			// The loaded flag and onLoaded therefore fire once per completed photo chain.
			setLoaded(true);

			if(onLoaded != null)
				onLoaded.run();
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setImageUrls(List<URL> imageUrls) {
			this.imageUrls = imageUrls;
		}

		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}

		public boolean isLoaded() {
			return loaded;
		}

		public String getId() {
			return id;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setExtraImageUrls(List<URL> extraImageUrls) {
			this.extraImageUrls = extraImageUrls;
		}

		/**
		 * Fetches whatever the record still lacks and calls onLoaded once everything has arrived.
		 * It calls onLoaded at once if the record is already loaded. Title, specifications,
		 * sources, accessories, stock and favorite are only requested while null, so values set by a
		 * constructor are kept. Photos, notices, drill guide and certification are always
		 * requested again. Price is set only by the specifications callback, so a record that
		 * arrives with specifications must also arrive with a price, or the gate never opens.
		 */
		public void fetchData(final Runnable onLoaded) {
			// Once a record is loaded, repeated calls cost no requests.
			if(isLoaded()) {
				if(onLoaded != null)
					onLoaded.run();
				return;
			}

			// The product text comes back in message and is split into title and subtitle.
			if(title == null)
				ApiClient.getInstance().getProduct(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						// Both start as "", so the gate sees them as filled even when message is
						// null.
						setTitle("");
						setSubtitle("");

						// Leading upper-case words form the title, the rest the subtitle
						String title = message;
						if(title != null) {
							// Words stay in the title until the first word that changes under
							// toUpperCase. From then on every word goes to the subtitle,
							// upper-case or not. Example: "LED SPOT white mat" gives title "LED
							// SPOT" and subtitle "white mat". Digits such as "42" count as title
							// words.
							for (String word : title.split(" ")) {
								if (subtitle.equals("")) {
									if (word.equals(word.toUpperCase())) {
										if (getTitle().equals(""))
											setTitle(word);
										else
											setTitle(getTitle() + " " + word);
									} else
										setSubtitle(word);
								} else
									setSubtitle(subtitle + " " + word);
							}
						}

						onAllDataLoaded(onLoaded);
					}
				});

			// Specifications and price come from the same response.
			if(specifications == null)
				ApiClient.getInstance().getProductSpecs(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {

						// Chercher le prix
						setPrice("");
						// Price was reset to "" just above, so the gate opens even if no price key
						// arrives. Keys that match either of these two translated labels are
						// dropped and do not become the price.
						List<String> priceTitles = Arrays.asList(
								Localization.translate("txt_023"),
								Localization.translate("txt_173")
						);
						List<String[]> specifications = new ArrayList<>();
						List<List> list = (List<List>)object;
						if(list != null) {
							for (List specification : list) {
								// Each entry is a list with the key at position 0 and the value at
								// position 1. The acute accent character is replaced by an
								// apostrophe in both.
								String key = specification.get(0).toString().replace('´', '\'');
								String value = specification.get(1).toString().replace('´', '\'').trim();
								// A price key matches either of the two literal words or, after
								// lower-casing, the translated label. If several entries match,
								// the last one sets the price.
								if (key.equals("Prix") ||
										key.equals("Prijs") ||
										key.toLowerCase().equals(Localization.translateCase("txt_388", true))) {
									setPrice(value);
								} else if(!priceTitles.contains(key) && !value.equals("")){
									specifications.add(0, new String[]{key, value});
								}
							}
						}

						setSpecifications(specifications);
						onAllDataLoaded(onLoaded);
					}
				});


			// No data is stored as an empty list, so the null check in the gate still passes.
			if(sources == null)
				ApiClient.getInstance().getProductSources(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						// No data counts as no sources, so the gate still opens.
						ProductRecord.this.setSources(object == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)object);
						onAllDataLoaded(onLoaded);
					}
				});

			// A null response becomes an empty list, as for sources.
			if(accessories == null)
				ApiClient.getInstance().getProductAccessories(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						ProductRecord.this.setAccessories(object == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)object);
						onAllDataLoaded(onLoaded);
					}
				});

			// Photos are requested on every fetch, even if the constructor set a URL. The four
			// photo requests are nested, so the extras are collected in a fixed order, and the
			// gate's extraImageUrls field is set only after the last of them.
			ApiClient.getInstance().getProductPhotos(getId(), new ApiClient.Callback() {
				@Override
				public void onResult(String message, Object object, int status) {
					// Replaces any URL from the constructor with a fresh list.
					ProductRecord.this.setImageUrls(new ArrayList<URL>());
					if(object != null) {
						Map<String, Object> fullImageUrl = (Map<String, Object>) object;
						try {
							// The main photo is the value under key "L" in the response map,
							// appended to the API base URL.
							imageUrls.add(new URL(ApiClient.getBaseUrl() + fullImageUrl.get("L")));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}

					// A single accumulator shared by the three nested callbacks. It becomes
					// visible to the gate only when the innermost callback stores it.
					final List<URL> extraImageUrls = new ArrayList<>();
					ApiClient.getInstance().getProductAmbiances(getId(), new ApiClient.Callback() {
						@Override
						public void onResult(String message, Object object, int status) {
							if(object != null) {
								List<String> ambianceUrls = (List<String>) object;
								for (String ambianceUrl : ambianceUrls) {
									try {
										extraImageUrls.add(new URL(ApiClient.getBaseUrl() + ambianceUrl));
									} catch (MalformedURLException e) {
										e.printStackTrace();
									}
								}
							}
							ApiClient.getInstance().getProductExtraPhotos(getId(), new ApiClient.Callback() {
								@Override
								public void onResult(String message, Object object, int status) {
									if(object != null) {
										// This response can be a map or a list, and any other type
										// adds nothing. For a map, the URLs follow the map's
										// iteration order.
										if (object instanceof Map) {
											Map<String, Object> map = (Map<String, Object>) object;
											for (String key : map.keySet()) {
												Object value = map.get(key);
												if (value != null) {
													try {
														extraImageUrls.add(new URL(ApiClient.getBaseUrl() + value.toString()));
													} catch (MalformedURLException e) {
														e.printStackTrace();
													}
												}
											}
										} else if (object instanceof List) {
											List<Object> list = (List<Object>) object;
											for (Object value : list) {
												if (value != null) {
													try {
														extraImageUrls.add(new URL(ApiClient.getBaseUrl() + value.toString()));
													} catch (MalformedURLException e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
									ApiClient.getInstance().getProductAppPhotos(getId(), new ApiClient.Callback() {
										@Override
										public void onResult(String message, Object object, int status) {
											if(object != null) {
												List<String> appPhotoUrls = (List<String>) object;
												for (String appPhotoUrl : appPhotoUrls) {
													try {
														extraImageUrls.add(new URL(ApiClient.getBaseUrl() + appPhotoUrl));
													} catch (MalformedURLException e) {
														e.printStackTrace();
													}
												}
											}
											// Storing the list completes the photo part of the
											// gate, even when no extra URLs were found.
											ProductRecord.this.setExtraImageUrls(extraImageUrls);
											onAllDataLoaded(onLoaded);
										}
									});
								}
							});
						}
					});


				}
			});

			// A null message is stored as "", which the stock row then shows as out of stock.
			if(stock == null)
				ApiClient.getInstance().getProductAvailability(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						stock = "";
						if(message != null)
							stock = message;
						onAllDataLoaded(onLoaded);
					}
				});

			// This answer is part of the gate, so a record whose favorite is null waits for it.
			if(favorite == null)
				ProductFavorites.getInstance().checkFavorite(getId(), new StatusCallback() {
					@Override
					public void onResult(boolean hasError) {
					}

					@Override
					public void onResultDetailed(boolean found, boolean hasAuthorizationError) {
						// The found flag is used as the favorite state. hasAuthorizationError is ignored.
						setFavorite(found);
						onAllDataLoaded(onLoaded);
					}
				});

			// The PDF requests are not part of the gate, so onLoaded can run before they finish.
			// The Loading state keeps a second fetchData call from starting a duplicate request.
			if(getPriceState() == LoadState.NotLoaded) {
				setPriceState(LoadState.Loading);
				ApiClient.getInstance().getProductPdfWith(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						setPriceState(LoadState.Loaded);
						// "" marks "no file", and the share action checks for it.
						setPricePdfPath(message == null ? "" : message);
					}
				});
			}

			// Same pattern as the priced PDF, using the no-price state and path.
			if(getNoPriceState() == LoadState.NotLoaded) {
				setNoPriceState(LoadState.Loading);
				ApiClient.getInstance().getProductPdfWithout(getId(), new ApiClient.Callback() {
					@Override
					public void onResult(String message, Object object, int status) {
						setNoPriceState(LoadState.Loaded);
						setNoPricePdfPath(message == null ? "" : message);
					}
				});
			}

			// Only the first guide path is kept. "" means none, and the footer disables the guide
			// button when both guides are "".
			ApiClient.getInstance().getProductNotices(getId(), new ApiClient.Callback() {
				@Override
				public void onResult(String message, Object object, int status) {
					setAssemblyGuide("");
					if(object != null) {
						List<String> guides = (List<String>) object;
						if(guides.size() > 0)
							setAssemblyGuide(guides.get(0));
					}
					onAllDataLoaded(onLoaded);
				}
			});

			// First entry or "", as for the assembly guide.
			ApiClient.getInstance().getProductPercage(getId(), new ApiClient.Callback() {
				@Override
				public void onResult(String message, Object object, int status) {
					setDrillGuide("");
					if(object != null) {
						List<String> guides = (List<String>) object;
						if(guides.size() > 0)
							setDrillGuide(guides.get(0));
					}
					onAllDataLoaded(onLoaded);
				}
			});

			// First entry or "". The footer disables the certification button when this is "".
			ApiClient.getInstance().getProductDeclce(getId(), new ApiClient.Callback() {
				@Override
				public void onResult(String message, Object object, int status) {
					setCertification("");
					if(object != null) {
						List<String> declarations = (List<String>) object;
						if(declarations.size() > 0)
							setCertification(declarations.get(0));
					}
					onAllDataLoaded(onLoaded);
				}
			});
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public void setSpecifications(List<String[]> specifications) {
			this.specifications = specifications;
		}

		public void setSources(List<Map<String, Object>> sources) {
			this.sources = sources;
		}

		public void setAccessories(List<Map<String, Object>> accessories) {
			this.accessories = accessories;
		}

		public void setPricePdfPath(String pricePdfPath) {
			this.pricePdfPath = pricePdfPath;
		}

		public void setNoPricePdfPath(String noPricePdfPath) {
			this.noPricePdfPath = noPricePdfPath;
		}

		public void setStock(String stock) {
			this.stock = stock;
		}

		public void setAssemblyGuide(String assemblyGuide) {
			this.assemblyGuide = assemblyGuide;
		}

		public void setDrillGuide(String drillGuide) {
			this.drillGuide = drillGuide;
		}

		public void setCertification(String certification) {
			this.certification = certification;
		}

		public void setNoPriceState(LoadState noPriceState) {
			this.noPriceState = noPriceState;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public List<URL> getImageUrls() {
			return imageUrls;
		}

		public Map<Integer, Drawable> getImages() {
			return images;
		}

		public String getPrice() {
			return price;
		}

		public List<String[]> getSpecifications() {
			return specifications;
		}

		public List<Map<String, Object>> getSources() {
			return sources;
		}

		public List<Map<String, Object>> getAccessories() {
			return accessories;
		}

		public Boolean getFavorite() {
			return favorite;
		}

		public String getPricePdfPath() {
			return pricePdfPath;
		}

		public LoadState getPriceState() {
			return priceState;
		}

		public String getNoPricePdfPath() {
			return noPricePdfPath;
		}

		public LoadState getNoPriceState() {
			return noPriceState;
		}

		public String getStock() {
			return stock;
		}

		public String getAssemblyGuide() {
			return assemblyGuide;
		}

		public String getDrillGuide() {
			return drillGuide;
		}

		public String getCertification() {
			return certification;
		}
	}

	/**
	 * A static cache shared by all instances. The first context passed in loads the drawable, and
	 * later calls return the same object.
	 */
	static Drawable favoriteOnIcon;
	static Drawable loadFavoriteOnIcon(Context context) {
		if (favoriteOnIcon == null)
			favoriteOnIcon = ContextCompat.getDrawable(context, R.drawable.record_favorite_on);
		return favoriteOnIcon;
	}

	static Drawable favoriteOffIcon;
	static Drawable loadFavoriteOffIcon(Context context) {
		if (favoriteOffIcon == null)
			favoriteOffIcon = ContextCompat.getDrawable(context, R.drawable.record_favorite_off);
		return favoriteOffIcon;
	}

	/**
	 * listView and titleView are found in the inflated layout by onCreateView.
	 */
	ListView listView;
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	TextView titleView;
	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	/**
	 * The product this screen shows. It must be set before onCreateView.
	 */
	ProductRecord record;

	public void setRecord(ProductRecord record) {
		this.record = record;
	}

	/**
	 * Held weakly so this fragment does not keep the gallery alive. getGallery returns null once
	 * the gallery has been collected, and setGallery must be called before getGallery is first
	 * used.
	 */
	WeakReference<RecordsScreen> galleryRef;
	public void setGallery(RecordsScreen gallery) {
		galleryRef = new WeakReference<>(gallery);
	}

	public RecordsScreen getGallery() {
		return galleryRef.get();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.record_screen;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reports the screen view with the product id appended.
		AccountManager.getInstance().sendScreen("Fiche produit : " + record.getId());

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// check if product is a favorite
		ProductFavorites.getInstance().checkFavorite(record.getId(), new StatusCallback() {
			@Override
			public void onResult(boolean hasError) {
			}

			@Override
			public void onResultDetailed(boolean found, boolean hasAuthorizationError) {
				// Only the record changes here. Rows that are already built keep the icon they
				// showed.
				record.setFavorite(found);
			}
		});

		setTitleView((TextView)view.findViewById(R.id.titleView));
		setListView((ListView)view.findViewById(R.id.listView));


		// The title must be non-null, since its length bounds the bold span.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(record.getTitle() + " " + record.getSubtitle());
		// Bold covers only the title part. For example, "LED SPOT white" bolds characters 0 to 8.
		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, record.getTitle().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		titleView.setText(spannableStringBuilder);

		// Fixed row order. The specification slot later switches between its compact and expanded
		// forms.
		listView.setAdapter(new ProductItemAdapter(getNavigationController(), 0, new ItemType[] {
				ItemType.Image,
				ItemType.Price,
				ItemType.Stock,
				ItemType.CompactSpecification,
				ItemType.Footer
		}));

		return view;
	}

	/**
	 * One value per row kind. CompactSpecification and ExpandedSpecification take turns in the
	 * same slot.
	 */
	enum ItemType {
		Image,
		Price,
		Stock,
		CompactSpecification,
		ExpandedSpecification,
		Footer
	}

	/**
	 * Builds each row view for the fragment's record and acts as the listener for every button in
	 * those rows.
	 */
	class ProductItemAdapter extends BaseListAdapter<ItemType>
		implements
			RecordListCompactSpecificationItemLayout.ExpandButtonListener,
			RecordListExpandedSpecificationItemLayout.CloseSpecificationListener,
			RecordListFooterItemLayout.FooterButtonListener,
			RecordListImageItemLayout.ImageSelectionListener {
		public ProductItemAdapter(Context context, int resource, ItemType[] objects) {
			super(context, resource, objects);
		}

		/**
		 * If no dialog host is available, the error is printed and nothing is shown.
		 */
		void showAlreadySelectedDialog() {
			AlertDialogBuilder builder = null;

			try {
				builder = new AlertDialogBuilder(getContext());
			} catch (AlertHostException e) {
				e.printStackTrace();
				return;
			}

			builder.setTitle(Localization.translate("txt_086"))
					.setDescription(Localization.translate("txt_110"))
					.setCancelButton(
							Localization.translate("txt_142"),
							null)
					.show();

		}

		@Override
		public void onExpandButtonClicked(RecordListCompactSpecificationItemLayout recordListCompactSpecificationItemLayout) {
			// Asks the adapter to put the expanded specification row in place of the compact one.
			// onCloseButtonClicked does the reverse.
			replace(ItemType.CompactSpecification, ItemType.ExpandedSpecification);
		}

		@Override
		public void onCloseButtonClicked(RecordListExpandedSpecificationItemLayout recordListExpandedSpecificationItemLayout) {
			replace(ItemType.ExpandedSpecification, ItemType.CompactSpecification);
		}

		/**
		 * Opens the clicked source reference as a one-page gallery. The steps run in a fixed
		 * order: show the wait overlay, fetch the result details, build a record and run its full
		 * fetchData, hide the overlay, and push the gallery only from the hide callback.
		 */
		@Override
		public void onSourceClicked(RecordListExpandedSpecificationItemLayout sender, String source) {

			final NavigationController navigation = getNavigationController();
			navigation.showWaitOverlay(new Runnable() {
				@Override
				public void run() {
					final ResultScreen.Product product = new ResultScreen.Product(source);
					product.fetchDetails(new Runnable() {
						@Override
						public void run() {
							final ProductRecord productRecord = new ProductRecord(product);
							productRecord.fetchData(new Runnable() {
								@Override
								public void run() {
									navigation.hideWaitOverlay(new Runnable() {
										@Override
										public void run() {
											RecordsScreen gallery = new RecordsScreen();
											List<ProductRecord> slides = new ArrayList<>();
											slides.add(productRecord);
											// The gallery holds only this record and starts on
											// page 0.
											gallery.setState(new RecordsScreen.RecordsState(slides, 0));
											navigation.pushFragmentIfIdle(gallery);
										}
									});
								}
							});
						}
					});

				}
			});

		}

		@Override
		public void onFavoriteClicked(RecordListFooterItemLayout recordListFooterItemLayout) {
			// getFavorite is unboxed here, so favorite must be non-null. The icon and label change
			// at once, before the server call below.
			record.setFavorite(!record.getFavorite());
			((ImageView)recordListFooterItemLayout.getFavoriteButton().findViewById(R.id.favoriteImageView)).setImageDrawable(record.getFavorite() ? loadFavoriteOnIcon(getContext()) : loadFavoriteOffIcon(getContext()));
			((TextView)recordListFooterItemLayout.getFavoriteButton().findViewById(R.id.favoriteView)).setText(record.getFavorite() ? Localization.translateCase("txt_169", false) : Localization.translate("txt_170"));

			// The server is told about the new state after the UI already shows it.
			if(record.favorite)
				ProductFavorites.getInstance().addFavorite(record.getId());
			else
				ProductFavorites.getInstance().removeFavorite(record.getId());
		}

		@Override
		public void onPreviousClicked(RecordListImageItemLayout recordListImageItemLayout) {

			// The gallery may already be gone, since it is held weakly.
			RecordsScreen gallery = getGallery();
			if(null == gallery)
				return;

			// On the first page there is no previous page, so the click does nothing.
			int index = gallery.indexOfRecord(record);
			if(index == 0)
				return;

			gallery.showPage(index - 1);
		}

		@Override
		public void onImageClicked(RecordListImageItemLayout recordListImageItemLayout, int imageSlot) {

			DiaporamaScreen diaporama = new DiaporamaScreen();

			// The slideshow opens on the photo the pager is currently showing.
			diaporama.setModel(new DiaporamaScreen.DiaporamaModel(
					record.getImageUrls(),
					recordListImageItemLayout.getViewPager().getCurrentItem(),
					record.getId()
				)
			);

			getNavigationController().pushFragmentIfIdle(diaporama);

		}

		void showDefaultErrorDialog() {
			AlertDialogBuilder builder = null;
			try {
				builder = new AlertDialogBuilder(getContext());
			} catch (AlertHostException e) {
				e.printStackTrace();
				return;
			}

			builder
				.setTitle(Localization.translate("txt_086"))
				.setDescription(Localization.translate("txt_111"))
				.setCancelButton(
						Localization.translate("txt_142"),
						null)
				.show();

		}

		@Override
		public void onWorkplaceClicked(RecordListFooterItemLayout recordListFooterItemLayout) {
			// Runs when the worksite button is clicked.
			final NavigationController navigation = getNavigationController();
			// Worksites are loaded before the picker opens. The picker is pushed whatever the
			// hasError flag says.
			navigation.showWaitOverlay(new Runnable() {
				@Override
				public void run() {
					WorksiteManager.getInstance().load(new StatusCallback() {
						@Override
						public void onResult(boolean hasError) {
							navigation.hideWaitOverlay(new Runnable() {
								@Override
								public void run() {

									// The screen receives a translated title, the product id, null
									// and false.
									WorkplacesScreenFragment workplaces = new WorkplacesScreenFragment();
									workplaces.setData(
											new WorkplacesScreenFragment.WorkplacesData(
													Localization.translate("txt_319"),
													record.getId(),
													null,
													false
											)
									);

									navigation.pushFragmentIfIdle(workplaces);

								}
							});
						}

						@Override
						public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
						}
					});
				}
			});

		}

		@Override
		public void onNextClicked(RecordListImageItemLayout recordListImageItemLayout) {

			RecordsScreen gallery = getGallery();
			if(null == gallery)
				return;

			int index = gallery.indexOfRecord(record);
			// On the last page there is no next page.
			if(index == gallery.pageCount() - 1)
				return;

			gallery.showPage(index + 1);
		}

		@Override
		public void onLoyaltyClicked(RecordListFooterItemLayout recordListFooterItemLayout) {
			final NavigationController navigation = NavigationController.getInstance();

			// The price text is parsed as a double and truncated to whole points: "12.90" gives
			// 12. Text that does not parse, such as "" or "12,90", or a null price, leaves cost at
			// 0.
			int cost = 0;
			try {
				cost = (int)Double.parseDouble(record.getPrice());
			} catch (Exception e) {}

			// This first check runs before any network call, so an already-selected or invalid
			// product gets its dialog at once. NotEnoughPoints still goes on to load the points.
			Basket.AddResult result =
					Basket.getInstance().validateSelection(record.getId(), cost);

			switch(result) {
				case NotEnoughPoints:
				case OK: {
					final int pointsCost = cost;
					navigation.showWaitOverlay(new Runnable() {
						@Override
						public void run() {
							AccountManager.getInstance().loadFidelityPoints(new AccountManager.PointsCallback() {
								@Override
								public void onPointsLoaded(int points) {
									navigation.hideWaitOverlay(new Runnable() {
										@Override
										public void run() {
											BaseFragment nextFragment = null;

											// Validated again after loadFidelityPoints completes.
											// This second result chooses the screen to show.
											Basket.AddResult result =
													Basket.getInstance().validateSelection(record.getId(), pointsCost);

											switch(result) {
												case AlreadySelected:
													showAlreadySelectedDialog();
													return;
												case OK:
													LoyaltyResultOkScreen loyaltyResultOkScreen = new LoyaltyResultOkScreen();
													nextFragment = loyaltyResultOkScreen;
													// The success screen receives the record.
													loyaltyResultOkScreen.setLoyaltyResult(record);
													break;
												case NotEnoughPoints:
													nextFragment = new LoyaltyNotEnoughPointsScreen();
													break;
												default:
													showDefaultErrorDialog();
													return;
											}

											navigation.pushFragmentIfIdle(nextFragment);
										}
									});
								}
							});
						}
					});
					break;
				}
				case AlreadySelected:
					showAlreadySelectedDialog();
					break;
				default:
					showDefaultErrorDialog();
			}

		}

		/**
		 * Offers the PDF with price (OK button) or without price (cancel button). Each choice
		 * builds a share action and runs it at once when that PDF is Loaded. Otherwise it shows
		 * the wait overlay, checks the state every 500 ms on an AsyncTask, then hides the overlay
		 * and shares from the hide callback.
		 */
		@Override
		public void onShareClicked(RecordListImageItemLayout recordListImageItemLayout) {
			AlertDialogBuilder builder = null;
			try {
				builder = new AlertDialogBuilder(getContext());
			} catch (AlertHostException e) {
				e.printStackTrace();
				return;
			}
			builder.setTitle(Localization.translate("txt_094"))
					.setOkButton(
							Localization.translate("txt_148"),
							ContextCompat.getDrawable(getContext(), R.drawable.price),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int button) {
							AccountManager.getInstance().sendEvent("Produit", "Partage fiche produit avec prix", record.getId(), null);
							final Runnable shareRunnable = new Runnable() {
								@Override
								public void run() {
									// A failed download leaves "", which names no file to share.
									if(record.getPricePdfPath().equals(""))
										return;
									// Sends the PDF through the system chooser. FileProvider turns
									// the local path into a content URI under the given authority,
									// and the read flag lets the receiving app open that URI.
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("application/pdf");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.putExtra(
											Intent.EXTRA_STREAM,
											FileProvider.getUriForFile(
													getNavigationController(),
													"com.jaltenix.be.fileprovider",
													new File(record.getPricePdfPath())));
									getNavigationController().startActivity(Intent.createChooser(intent, Localization.translate("txt_192")));
								}
							};

							// NotLoaded and Loading both take the waiting branch.
							switch(record.getPriceState()) {
								case Loaded:
									shareRunnable.run();
									break;
								default:
									getNavigationController().showWaitOverlay(new Runnable() {
										@Override
										public void run() {
											new AsyncTask<Void, Void, Void>() {

												@Override
												protected Void doInBackground(Void... voids) {
													// The loop ends only once the PDF callback from
													// fetchData sets Loaded.
													while (record.getPriceState() != ProductRecord.LoadState.Loaded) {
														try {
															Thread.sleep(500);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
													return null;
												}

												@Override
												protected void onPostExecute(Void result) {
													// Sharing starts only after the overlay has been
													// removed.
													getNavigationController().hideWaitOverlay(
															shareRunnable
													);
												}

											}.execute();
										}
									});
									break;
							}
						}
					}
					)
					.setCancelButton(
							Localization.translate("txt_145"),
							ContextCompat.getDrawable(getContext(), R.drawable.wo_price),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									AccountManager.getInstance().sendEvent("Produit", "Partage fiche produit sans prix", record.getId(), null);

									// Mirrors the priced branch, using the no-price path and
									// state.
									final Runnable shareRunnable = new Runnable() {
										@Override
										public void run() {
											if(record.getNoPricePdfPath().equals(""))
												return;
											Intent intent = new Intent(Intent.ACTION_SEND);
											intent.setType("application/pdf");
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											intent.putExtra(
													Intent.EXTRA_STREAM,
													FileProvider.getUriForFile(
															getNavigationController(),
															"com.jaltenix.be.fileprovider",
															new File(record.getNoPricePdfPath())));

											getNavigationController().startActivity(Intent.createChooser(intent, Localization.translate("txt_192")));
										}
									};

									// Same wait-then-share handling as the priced branch.
									switch(record.getNoPriceState()) {
										case Loaded:
											shareRunnable.run();
											break;
										default:
											getNavigationController().showWaitOverlay(new Runnable() {
												@Override
												public void run() {
													new AsyncTask<Void, Void, Void>() {

														@Override
														protected Void doInBackground(Void... voids) {
															while (record.getNoPriceState() != ProductRecord.LoadState.Loaded) {
																try {
																	Thread.sleep(500);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															return null;
														}

														@Override
														protected void onPostExecute(Void result) {
															getNavigationController().hideWaitOverlay(
																	shareRunnable
															);
														}

													}.execute();
												}
											});
											break;
									}
								}
							}
					)
					.setDismissListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}).show();
		}

		@Override
		public void onRetailerClicked(RecordListFooterItemLayout recordListFooterItemLayout) {
			final NavigationController navigation = getNavigationController();
			navigation.showWaitOverlay(new Runnable() {
				@Override
				public void run() {
					ProFavorites.getInstance().loadFavorites(new StatusCallback() {
						@Override
						public void onResult(boolean hasError) {
							navigation.hideWaitOverlay(new Runnable() {
								@Override
								public void run() {
									// Loads the saved retailer favorites under the overlay. With
									// at least one, it opens the document list for them; with
									// none, it shows a message dialog.
									List<Object> favoriteIds = ProFavorites.getInstance().getFavoriteIds();
									if(favoriteIds != null && favoriteIds.size() > 0) {
										List<RetailerListFragment.Retailer> retailers = new ArrayList<>();
										for(Object retailerId : ProFavorites.getInstance().getFavoriteIds()) {
											// Each favorite id must be a String, or this cast
											// throws.
											RetailerListFragment.Retailer retailer = new RetailerListFragment.Retailer((String) retailerId);
											retailers.add(retailer);
										}

										DocumentListScreen documentListScreen = new DocumentListScreen();
										documentListScreen.setRetailerList(new RetailerListFragment.RetailerResult(retailers));
										navigation.pushFragmentIfIdle(documentListScreen);
									} else {
										// With no favorites, a message dialog is shown instead of
										// a screen.
										AlertDialogBuilder builder = null;
										try {
											builder = new AlertDialogBuilder(getNavigationController());
										} catch (AlertHostException e) {
											e.printStackTrace();
											return;
										}

										builder
												.setTitle(Localization.translate("txt_089"))
												.setDescription(Localization.translate("txt_112"))
												.setCancelButton(
														Localization.translate("txt_142"),
														null)
												.show();
									}
								}
							});
						}

						@Override
						public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
						}
					});
				}
			});
		}

		@Override
		public void onPdfClicked(RecordListImageItemLayout recordListImageItemLayout) {

			AlertDialogBuilder builder = null;
			try {
				builder = new AlertDialogBuilder(getContext());
			} catch (AlertHostException e) {
				e.printStackTrace();
				return;
			}
			builder
					.setTitle(Localization.translate("txt_092"))
					.setOkButton(
							Localization.translate("txt_148"),
							ContextCompat.getDrawable(getContext(), R.drawable.price),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									final Runnable webRunnable = new Runnable() {
										@Override
										public void run() {
											WebScreenFragment webScreen = new WebScreenFragment();
											webScreen.setPageUrl("file://" + record.getPricePdfPath());
											getNavigationController().pushFragmentIfIdle(webScreen);
										}
									};

									// NotLoaded and Loading both wait for the download before
									// opening the page.
									switch(record.getPriceState()) {
										case Loaded:
											webRunnable.run();
											break;
										default:
											getNavigationController().showWaitOverlay(new Runnable() {
												@Override
												public void run() {
													new AsyncTask<Void, Void, Void>() {

														@Override
														protected Void doInBackground(Void... voids) {
															while (record.getPriceState() != ProductRecord.LoadState.Loaded) {
																try {
																	Thread.sleep(500);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															return null;
														}

														@Override
														protected void onPostExecute(Void result) {
															getNavigationController().hideWaitOverlay(
																	webRunnable
															);
														}

													}.execute();
												}
											});
											break;
									}
								}
							}
					)

					.setCancelButton(
							Localization.translate("txt_145"),
							ContextCompat.getDrawable(getContext(), R.drawable.wo_price),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									final Runnable webRunnable = new Runnable() {
										@Override
										public void run() {
											WebScreenFragment webScreen = new WebScreenFragment();
											webScreen.setPageUrl("file://" + record.getNoPricePdfPath());
											getNavigationController().pushFragmentIfIdle(webScreen);
										}
									};

									switch(record.getNoPriceState()) {
										case Loaded:
											webRunnable.run();
											break;
										default:
											getNavigationController().showWaitOverlay(new Runnable() {
												@Override
												public void run() {
													new AsyncTask<Void, Void, Void>() {

														@Override
														protected Void doInBackground(Void... voids) {
															while (record.getNoPriceState() != ProductRecord.LoadState.Loaded) {
																try {
																	Thread.sleep(500);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															return null;
														}

														@Override
														protected void onPostExecute(Void result) {
															getNavigationController().hideWaitOverlay(
																	webRunnable
															);
														}

													}.execute();
												}
											});
											break;
									}

								}
							})
					.setDismissListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}).show();
		}

		@Override
		public void onGuideClicked(RecordListFooterItemLayout recordListFooterItemLayout) {


			// Guide paths are relative and are appended to the API base URL. When only one guide
			// exists it opens directly; when both exist a dialog asks which to open.
			final Runnable assemblyRunnable = new Runnable() {
				@Override
				public void run() {
					AccountManager.getInstance().sendEvent("Produit", "Notice de montage", record.getId(), null);

					WebScreenFragment webScreen = new WebScreenFragment();
					webScreen.setPageUrl(ApiClient.getBaseUrl() + record.getAssemblyGuide());
					getNavigationController().pushFragmentIfIdle(webScreen);
				}
			};

			final Runnable drillRunnable = new Runnable() {
				@Override
				public void run() {
					AccountManager.getInstance().sendEvent("Produit", "Notice de perçage", record.getId(), null);

					WebScreenFragment webScreen = new WebScreenFragment();
					webScreen.setPageUrl(ApiClient.getBaseUrl() + record.getDrillGuide());
					getNavigationController().pushFragmentIfIdle(webScreen);
				}
			};

			// With no assembly guide, the drill guide opens directly. The footer disables the
			// button when both are "", so at least one is expected here.
			if(record.getAssemblyGuide().equals("")) {
				drillRunnable.run();
				return;
			}

			// With only the assembly guide present, it opens without asking.
			if(record.getDrillGuide().equals("")) {
				assemblyRunnable.run();
				return;
			}


			AlertDialogBuilder builder = null;
			try {
				builder = new AlertDialogBuilder(getContext());
			} catch (AlertHostException e) {
				e.printStackTrace();
				return;
			}

			builder
					.setTitle(Localization.translate("txt_032"))
					.setOkButton(
							Localization.translate("txt_144"),
							ContextCompat.getDrawable(getContext(), R.drawable.assembly),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									assemblyRunnable.run();
								}
							}
					)
					.setCancelButton(
							Localization.translate("txt_149"),
							ContextCompat.getDrawable(getContext(), R.drawable.drill),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									drillRunnable.run();
								}
							})
					.setDismissListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}).show();
		}

		@Override
		public void onCertificationClicked(RecordListFooterItemLayout recordListFooterItemLayout) {
			// Opens the certification page, which is a relative path on the API base URL.
			AccountManager.getInstance().sendEvent("Produit", "Déclaration CE", record.getId(), null);

			WebScreenFragment webScreen = new WebScreenFragment();
			webScreen.setPageUrl(ApiClient.getBaseUrl() + record.getCertification());
			getNavigationController().pushFragmentIfIdle(webScreen);
		}

		/**
		 * A recycled view of the matching layout class is returned unchanged. With one record per
		 * adapter, the data it showed is still correct. Any other view is replaced by a new
		 * inflated and bound one.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemType item = getItem(position);
			switch(item) {
				case ExpandedSpecification:
					// The expanded row receives the specifications, sources and accessories to
					// bind.
					if(convertView != null && convertView instanceof RecordListExpandedSpecificationItemLayout)
						return convertView;

					RecordListExpandedSpecificationItemLayout expandedSpecificationItemLayout =
							(RecordListExpandedSpecificationItemLayout)getNavigationController().getLayoutInflater().inflate(R.layout.record_list_expanded_spec_item, null);
					expandedSpecificationItemLayout.setOnCloseButtonClickedListenerer(this);
					expandedSpecificationItemLayout.bindSpecifications(
							record.getSpecifications(),
							record.getSources(),
							record.getAccessories(),
							getNavigationController()
					);
					convertView = expandedSpecificationItemLayout;
					break;
				case CompactSpecification:
					if(convertView != null && convertView instanceof RecordListCompactSpecificationItemLayout)
						return convertView;

					RecordListCompactSpecificationItemLayout compactSpecificationItemLayout =
							(RecordListCompactSpecificationItemLayout)getNavigationController().getLayoutInflater().inflate(R.layout.record_list_compact_spec_item, null);
					compactSpecificationItemLayout.setOnExpandButtonClickedListenerer(this);

					convertView = compactSpecificationItemLayout;
					break;
				case Image:

					if(convertView != null && convertView instanceof RecordListImageItemLayout)
						return convertView;

					RecordListImageItemLayout imageItemLayout =
							(RecordListImageItemLayout)getNavigationController().getLayoutInflater()
									.inflate(R.layout.record_list_image_item, null);
					imageItemLayout.setOnImageSelectedListener(this);
					imageItemLayout.setRecord(record);

					RecordsScreen gallery = getGallery();
					if(gallery != null) {
						// The previous button shows only after page 0. The next button hides on
						// the last page: with 3 pages, index 2 hides it.
						imageItemLayout.getPreviousButton().setVisibility(gallery.indexOfRecord(record) > 0 ? View.VISIBLE : View.INVISIBLE);
						imageItemLayout.getNextButton().setVisibility(gallery.indexOfRecord(record) >= gallery.pageCount() - 1 ? View.INVISIBLE : View.VISIBLE);
					}

					convertView = imageItemLayout;
					break;
				case Price:
					if(convertView != null && convertView instanceof RecordListPriceItemLayout)
						return convertView;

					RecordListPriceItemLayout priceItemLayout =
							(RecordListPriceItemLayout)getNavigationController().getLayoutInflater()
									.inflate(R.layout.record_list_price_item, null);
					// The price text gets the euro sign appended: "12.90" shows "12.90€".
					priceItemLayout.getPriceView().setText(record.getPrice() + "€");

					convertView = priceItemLayout;
					break;
				case Stock:

					if(convertView != null && convertView instanceof RecordListStockItemLayout)
						return convertView;

					RecordListStockItemLayout stockItemLayout =
							(RecordListStockItemLayout)getNavigationController().getLayoutInflater()
									.inflate(R.layout.record_list_stock_item, null);

					stockItemLayout.getStockImageView().setImageDrawable(
							ResultScreen.stockIcon(getNavigationController(), record.getStock())
					);

					// A stock that does not parse stays 0. Example: "15" shows "+15" followed by
					// the label, while "" or "abc" shows the out-of-stock texts.
					int stock = 0;
					try {
						stock = Integer.parseInt(record.getStock());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if(stock > 0) {
						stockItemLayout.getStockView().setText("+" + record.getStock() + " " + Localization.translateCase("txt_161", false));
						stockItemLayout.getDeliveryView().setText(Localization.translate("txt_296"));
					} else {
						stockItemLayout.getStockView().setText(Localization.translate("txt_162"));
						stockItemLayout.getDeliveryView().setText(Localization.translate("txt_163"));
					}

					convertView = stockItemLayout;
					break;
				case Footer:

					if(convertView != null && convertView instanceof RecordListFooterItemLayout)
						return convertView;

					// Premium accounts get the loyalty footer layout. Both layouts are used as
					// RecordListFooterItemLayout.
					RecordListFooterItemLayout footerItemLayout =
							(RecordListFooterItemLayout)getNavigationController().getLayoutInflater()
									.inflate(
											AccountManager.getInstance().isPremium()
												? R.layout.record_list_loyalty_footer_item
												: R.layout.record_list_footer_item,
											null
									);
					footerItemLayout.setListener(this);
					((ImageView)footerItemLayout.getFavoriteButton().findViewById(R.id.favoriteImageView)).setImageDrawable(record.getFavorite() ? loadFavoriteOnIcon(getContext()) : loadFavoriteOffIcon(getContext()));
					((TextView)footerItemLayout.getFavoriteButton().findViewById(R.id.favoriteView)).setText(Localization.translateCase(record.getFavorite() ? "txt_169" : "txt_170", false));

					// The guide button is disabled only when both guides are "". If either exists,
					// onGuideClicked handles the choice.
					if(record.getAssemblyGuide().equals("") && record.getDrillGuide().equals(""))
						footerItemLayout.getGuideButton().setEnabled(false);

					// The certification path is "" when the server returned none, which disables
					// the button.
					if (record.getCertification().equals(""))
						footerItemLayout.getCertificationButton().setEnabled(false);

					convertView = footerItemLayout;
					break;
				default:
					convertView = null;
			}

			return convertView;
		}
	}

}
