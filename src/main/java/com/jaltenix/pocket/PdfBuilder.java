/*
 * Lays out an estimate or result document as fixed-size Android view pages, prints them into an A4
 * PDF and saves it in the public Downloads folder. buildDocument asks create_page for each new
 * page. It stacks product rows and a total row on the pages and, in estimate mode, adds
 * extra-charge rows, a reduction and a VAT and signature block. A running y in dip tracks the
 * position, and a fresh page starts whenever the next block would pass the bottom limit. Each page
 * is attached to the activity's pdf_container so it gets laid out, then drawn onto a scaled PDF
 * page in its layout callback and detached. After every page is drawn, saveToDownloads writes and
 * closes the document and hands the file to the caller's callback.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.WorkplaceResultScreen.CommentedProduct;
import com.jaltenix.pocket.WorkplaceResultScreen.EstimateDocument;
import com.jaltenix.pocket.WorkplaceResultScreen.Product;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PdfBuilder {

	/**
	 * Receives the PDF file once saveToDownloads has finished, whether or not writing succeeded;
	 * saveToDownloads skips the call when no callback is given.
	 */
	static interface PdfSavedCallback {
		public void onSaved(File file);
	}
	
	/**
	 * Inflates one blank page and fills its header with the account's contact lines and logo. In
	 * estimate mode it also fills the client block, estimate number and date, legal footer,
	 * validity date and payment terms. The page gets 260 by 370 dip layout params, which
	 * buildDocument later reads to size the PDF resolution and scale the canvas, so those figures
	 * must stay in step. In estimate mode every looked-up field is cast to String or Date and
	 * dereferenced, so those keys must be present. The total footer starts invisible, and
	 * buildDocument shows it only on pages that get the estimate totals.
	 */
	static RelativeLayout create_page(Activity context, final EstimateDocument estimate_document) {
		LayoutInflater inflater = context.getLayoutInflater();
		AccountManager account = AccountManager.getInstance();

		String name;
		if (estimate_document.isEstimateMode()) {
			name = (String) estimate_document.getFields().get("workplaceId");
		} else {
			name = Localization.translate("txt_152") + " " + estimate_document.getEstimate().getName();
		}
		
		final RelativeLayout page = (RelativeLayout)inflater.inflate(estimate_document.isEstimateMode() ? R.layout.pdf_estimate_page : R.layout.pdf_page, null);
		((TextView)page.findViewById(R.id.nameView)).setText(name.toUpperCase());
		((TextView)page.findViewById(R.id.addressView)).setText(account.getFirstName() + " " + account.getLastName() + "\n"
															+ account.getCompany() + "\n"
															+ account.getAddress() + "\n"
															+ account.getPostalCode() + " " + account.getCity().toUpperCase() + "\n"
															+ account.getMobile() + "\n"
															+ account.getLogin() + "\n"
															+ account.getWebsite());
		
		if (account.getLogo() != null) {
			((ImageView)page.findViewById(R.id.logoImageView)).setImageDrawable(new BitmapDrawable(context.getResources(), account.getLogo()));
		}
		
		if (estimate_document.isEstimateMode()) {
			String client_firstname = (String) estimate_document.getFields().get("clientFirstname");
			String client_lastname = (String) estimate_document.getFields().get("clientLastname");
			String client_address = (String) estimate_document.getFields().get("clientAddress");
			String client_address2 = (String) estimate_document.getFields().get("clientAddress2");
			String client_zip_code = (String) estimate_document.getFields().get("clientZipCode");
			String client_city = (String) estimate_document.getFields().get("clientCity");
			TextView client_address_view = (TextView) page.findViewById(R.id.clientAddressView);
			
			// The client heading is written only when at least one client field is non-empty;
			// otherwise the view is cleared.
			if (client_firstname.equals("") && client_lastname.equals("") && client_address.equals("") && client_address2.equals("") && client_zip_code.equals("") && client_city.equals("")) {
				client_address_view.setText("");
			} else {
				String client_txt = Localization.translateClean("txt_174") + " :";
				String address_txt = "";
				// The second address line gets its own line only when it is non-empty, so an empty
				// one leaves no blank line.
				address_txt += client_firstname + " " + client_lastname + "\n"
						+ (client_address2.equals("") ? client_address : client_address + "\n" + client_address2) + "\n"
						+ client_zip_code + " " + client_city.toUpperCase();
					SpannableStringBuilder builder = new SpannableStringBuilder(client_txt + "\n" + address_txt);
				// Only the heading is bold: the span covers characters 0 to client_txt.length()
				// and not the address after the newline.
				builder.setSpan(new StyleSpan(Typeface.BOLD), 0, client_txt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				client_address_view.setText(builder);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// With no estimate id the label line is replaced by a leading newline, which keeps the
			// date on the view's second line either way.
			String estimate_id = (String)estimate_document.getFields().get("estimateId");
			((TextView)page.findViewById(R.id.estimateView)).setText(estimate_id.equals("") ?
						"\n" + Localization.translateClean("txt_154") + " : " + sdf.format((Date)estimate_document.getFields().get("date"))
					:
						Localization.translateClean("txt_071") + " : " + estimate_id + "\n"
						+ Localization.translateClean("txt_154") + " : " + sdf.format((Date)estimate_document.getFields().get("date")));
			
			String formatted_siret = account.getSiret();
			String formatted_vat_number = account.getVatNumber();
			
			// A 9-character siret is grouped 3-3-3 and a 15-character one 3-3-3-3-3, e.g.
			// 123456789 becomes 123 456 789; any other length is printed as stored.
			if (formatted_siret.length() == 9) {
				formatted_siret = formatted_siret.substring(0, 3) + " " + formatted_siret.substring(3, 6) + " " + formatted_siret.substring(6, 9);
			} else if (formatted_siret.length() == 15) {
				formatted_siret = formatted_siret.substring(0, 3) + " " + formatted_siret.substring(3, 6) + " " + formatted_siret.substring(6, 9) + " " + formatted_siret.substring(9, 12) + " " + formatted_siret.substring(12, 15);
			}
			// A 13-character VAT number is split 4-3-3-3, e.g. ABCD123456789 becomes ABCD 123 456
			// 789; other lengths are left as they are.
			if (formatted_vat_number.length() == 13) {
				formatted_vat_number = formatted_vat_number.substring(0, 4) + " " + formatted_vat_number.substring(4, 7) + " " + formatted_vat_number.substring(7, 10) + " " + formatted_vat_number.substring(10, 13);
			}
			String footer_txt = account.getLegalForm();
			// Siret and VAT parts are added only when the interface language is fr; the siret
			// joins the legal form with a slash, while the VAT number always starts a new line,
			// even when it is the first text.
			if (!formatted_siret.equals("") && Localization.getInstance().language.equals("fr")) {
				footer_txt = footer_txt.equals("") ? Localization.translateClean("txt_175") + " : " + formatted_siret : footer_txt + " / " + Localization.translateClean("txt_175") + " : " + formatted_siret;
			}
			if (!formatted_vat_number.equals("") && Localization.getInstance().language.equals("fr")) {
				footer_txt = footer_txt.equals("") ? "\n" + Localization.translateClean("txt_177") + " : " + formatted_vat_number : footer_txt + "\n" + Localization.translateClean("txt_177") + " : " + formatted_vat_number;
			}
			((TextView)page.findViewById(R.id.footerView)).setText(footer_txt);
			
			((TextView)page.findViewById(R.id.validityDateView)).setText(Localization.translateClean("txt_155") + " : " + sdf.format((Date)estimate_document.getFields().get("validityDate")));
			
			String payment_txt = (String) estimate_document.getFields().get("payment");
			TextView payment_view = (TextView) page.findViewById(R.id.paymentView);
			
			// An empty payment text clears the view rather than leaving a bold heading with
			// nothing after it.
			if (!payment_txt.equals("")) {
				String header = Localization.translateClean("txt_178") + " :";
				SpannableStringBuilder builder = new SpannableStringBuilder(header + " " + payment_txt);
				builder.setSpan(new StyleSpan(Typeface.BOLD), 0, header.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				payment_view.setText(builder);
			} else {
				payment_view.setText("");
			}
			
			((RelativeLayout)page.findViewById(R.id.estimateTotalFooterLayout)).setVisibility(View.INVISIBLE);
		}
		
		// Converts the fixed dip size to pixels for the current density; at density 2.0 this is
		// 520 by 740 px.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0f, metrics),
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370.0f, metrics));
		page.setLayoutParams(params);
		
		return page;
	}
	
	/**
	 * Builds every page first, then renders them asynchronously, so the method returns before the
	 * PDF exists and the callback fires from the last page's layout callback. It must run on the
	 * UI thread of an activity whose layout holds pdf_container, because pages are attached there
	 * to be measured and drawn. y is the top of the next row and bottom_y the lowest allowed
	 * bottom, both in dip. total_price adds item lines and extra charges and subtracts the
	 * reduction before VAT.
	 */
	public static void buildDocument(final Activity context, final EstimateDocument estimate_document, final PdfSavedCallback callback) {
		LayoutInflater inflater = context.getLayoutInflater();

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		final List<RelativeLayout> pages = new ArrayList<RelativeLayout>();
		final RelativeLayout pdf_container = (RelativeLayout) context.findViewById(R.id.pdf_container);
		
		RelativeLayout page = create_page(context, estimate_document);
		pages.add(page);
		// Estimate pages place rows from 125 dip and stop at 280 dip; other pages run from 112 dip
		// down to the full 370 dip height.
		float y = estimate_document.isEstimateMode() ? 125 : 112;
		float bottom_y = estimate_document.isEstimateMode() ? 280 : 370;
		float total_price = 0.0f;
		
		for (Product product : estimate_document.getItems()) {
			RelativeLayout line_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_line, null);

			// With 32 dip rows a non-estimate page holds eight item rows (112 + 8 × 32 = 368, a
			// ninth would end at 400) and an estimate page four (125 + 4 × 32 = 253, a fifth would
			// end at 285).
			if (y + 32 > bottom_y) {
				y = estimate_document.isEstimateMode() ? 125 : 112;
				page = create_page(context, estimate_document);
				pages.add(page);
			}
			
			float count = 0.0f;
			float line_price = 0.0f;
			float price = 0.0f;

			// If the price text does not parse, line_price stays 0, so the row shows 0.00 and adds
			// nothing to the total while still printing the raw price text.
			try {
				count = product.getQuantity();
				price = Float.parseFloat(product.getPrice());
				line_price = price * count;
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
			total_price += line_price;
			
			((ImageView)line_layout.findViewById(R.id.imageView)).setImageDrawable(product.getImage());
			((TextView)line_layout.findViewById(R.id.nameView)).setText(product.getName() + " " + product.getDescription());
			if (product instanceof CommentedProduct) {
				((TextView)line_layout.findViewById(R.id.commentView)).setText( ((CommentedProduct)product).getComment() );
			}

			String ref_value = "";
			
			// The reference column takes the value of the last spec whose label equals the literal
			// label or, in lower case, the translated one; with no match it stays empty.
			for (String[] data : product.getSpecs()) {
				if (data[0].equals("Référence") || data[0].toLowerCase().equals( Localization.translateCase("txt_280", true) )) {
					ref_value = data[1];
				}
			}
			((TextView)line_layout.findViewById(R.id.refView)).setText(ref_value);
			((TextView)line_layout.findViewById(R.id.countView)).setText("" + product.getQuantity());
			((TextView)line_layout.findViewById(R.id.priceView)).setText(product.getPrice());
			((TextView)line_layout.findViewById(R.id.totalPriceView)).setText(String.format(Locale.US, "%.02f", line_price));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0f, metrics),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, metrics));
			// The row is placed inside the RelativeLayout page by its top margin, with y converted
			// from dip to pixels.
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
			page.addView(line_layout, params);

			y += 32;
		}
		
		RelativeLayout total_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_total, null);
		
		// The total row needs its own 32 dip and may land alone at the top of a new page.
		if (y + 32 > bottom_y) {
			y = estimate_document.isEstimateMode() ? 125 : 112;
			page = create_page(context, estimate_document);
			pages.add(page);
		}
		
		((TextView)total_layout.findViewById(R.id.titleView)).setText(Localization.translate(estimate_document.isEstimateMode() ? "txt_167" : "txt_168"));
		// The warning is shown only outside estimate mode.
		total_layout.findViewById(R.id.warningView).setVisibility(estimate_document.isEstimateMode() ? View.INVISIBLE : View.VISIBLE);
		
		((TextView)total_layout.findViewById(R.id.priceView)).setText(String.format(Locale.US, "%.02f€", total_price));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, metrics));
		params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
		page.addView(total_layout, params);
		
		y += 32;

		if (estimate_document.isEstimateMode()) {
			// Rows after the subtotal must end by 251 dip instead of 280.
			bottom_y -= 29;
			List others = (List)estimate_document.getFields().get("other");
			List valid_others = new ArrayList<Map>();
			
			// A charge is kept only when its price text parses to a value above zero; unparsable
			// or zero prices add no row.
			for (Object other_opts : others) {
				Map other_map = (Map)other_opts;
				float other_total_price = 0.0f;

				try {
					other_total_price = Float.parseFloat( (String)other_map.get("price") );
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				if (other_total_price > 0.0f) {
					valid_others.add(other_map);
				}
			}
			
			// Height of the reduction lines, and whether the subtotal line is hidden when nothing follows it
			float reduction_line_height;
			boolean hide_total;
			
			if (valid_others.size() > 0) {
				// The heading row is placed only where at least one charge row fits under it (two
				// 22 dip rows); continuation pages start at 92 dip with the description area
				// hidden.
				if (y + 22 + 22 > bottom_y) {
					y = 92;
					page = create_page(context, estimate_document);
					pages.add(page);
					page.findViewById(R.id.descriptionLayout).setVisibility(View.INVISIBLE);
				}
				// Any page that gets rows of this section shows the total footer area that
				// create_page hid.
				page.findViewById(R.id.estimateTotalFooterLayout).setVisibility(View.VISIBLE);

				RelativeLayout other_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_other_line, null);
				// A pdf_other_line with no text and its big line hidden serves as the section's
				// separator row.
				other_layout.findViewById(R.id.bigLineLayout).setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams other_params = new RelativeLayout.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, metrics));
				other_params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
				page.addView(other_layout, other_params);
				
				y += 22;
				
				for (Object other_opts : valid_others) {
					Map other_map = (Map)other_opts;
					
					if (y + 22 > bottom_y) {
						y = 92;
						page = create_page(context, estimate_document);
						pages.add(page);
						page.findViewById(R.id.descriptionLayout).setVisibility(View.INVISIBLE);
					}
					page.findViewById(R.id.estimateTotalFooterLayout).setVisibility(View.VISIBLE);
					
					RelativeLayout line_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_other_line, null);
					// The last charge keeps the big line and hides the small one, and the others
					// do the reverse; position comes from indexOf, which compares maps by equals.
					if (valid_others.indexOf(other_opts) == valid_others.size() - 1) {
						line_layout.findViewById(R.id.smallLineLayout).setVisibility(View.INVISIBLE);
					} else {
						line_layout.findViewById(R.id.bigLineLayout).setVisibility(View.INVISIBLE);
					}
					
					String name = (String) other_map.get("title");
					((TextView)line_layout.findViewById(R.id.nameView)).setText(name);
					
					// The price is parsed again rather than carried over from the filter pass; it
					// gives the same value, which is above zero.
					float other_total_price = 0.0f;

					try {
						other_total_price = Float.parseFloat( (String) other_map.get("price") );
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
					total_price += other_total_price;
					((TextView)line_layout.findViewById(R.id.totalPriceView)).setText(String.format(Locale.US, "%.02f", other_total_price));
					
					RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, metrics));
					pr.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
					page.addView(line_layout, pr);

					y += 22;
				}
				reduction_line_height = 22;
				hide_total = false;
			} else {
				// With no charges, the reduction rows take the full 32 dip height, and the
				// subtotal row is hidden unless a reduction follows.
				reduction_line_height = 32;
				hide_total = true;
			}

			float reduction_price = 0;

			try {
				reduction_price = Float.parseFloat( (String) estimate_document.getFields().get("reductionPrice") );
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}

			// A reduction adds a separator row and a titled row with a minus sign, e.g. 20 prints
			// as - 20.00 and lowers the total by 20 before VAT.
			if (reduction_price > 0.0f) {
				// Room for both reduction rows is checked before the first, so the two stay on one
				// page.
				if (y + reduction_line_height * 2 > bottom_y) {
					y = 92;
					page = create_page(context, estimate_document);
					pages.add(page);
					page.findViewById(R.id.descriptionLayout).setVisibility(View.INVISIBLE);
				}
				page.findViewById(R.id.estimateTotalFooterLayout).setVisibility(View.VISIBLE);

				RelativeLayout other_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_other_line, null);
				other_layout.findViewById(R.id.bigLineLayout).setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams other_params = new RelativeLayout.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reduction_line_height, metrics));
				other_params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
				page.addView(other_layout, other_params);

				y += reduction_line_height;
				
				if (y + reduction_line_height > bottom_y) {
					y = 92;
					page = create_page(context, estimate_document);
					pages.add(page);
					page.findViewById(R.id.descriptionLayout).setVisibility(View.INVISIBLE);
				}
				page.findViewById(R.id.estimateTotalFooterLayout).setVisibility(View.VISIBLE);
				
				RelativeLayout line_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_other_line, null);
				
				// Only the big line is kept on the titled reduction row.
				line_layout.findViewById(R.id.smallLineLayout).setVisibility(View.INVISIBLE);
				
				String reduction_price_title = (String)estimate_document.getFields().get("reductionPriceTitle");
				((TextView)line_layout.findViewById(R.id.nameView)).setText(reduction_price_title);
				
				((TextView)line_layout.findViewById(R.id.totalPriceView)).setText("- " + String.format(Locale.US, "%.02f", reduction_price));
				
				RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reduction_line_height, metrics));
				pr.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
				page.addView(line_layout, pr);

				y += reduction_line_height;
				
				total_price -= reduction_price;
				hide_total = false;
			}
			
			// With neither charges nor a reduction, the subtotal row is hidden and y steps back 32
			// dip, so the final block starts where that row was placed.
			if (hide_total) {
				total_layout.setVisibility(View.INVISIBLE);
				y -= 32;
			}
			
			// The 62 dip block with grand total, VAT and signature needs its own room and may open
			// a new page.
			if (y + 62 > bottom_y) {
				y = 92;
				page = create_page(context, estimate_document);
				pages.add(page);
				page.findViewById(R.id.descriptionLayout).setVisibility(View.INVISIBLE);
			}
			page.findViewById(R.id.estimateTotalFooterLayout).setVisibility(View.VISIBLE);
			
			RelativeLayout estimate_total_layout = (RelativeLayout)inflater.inflate(R.layout.pdf_estimate_total, null);
			
			((TextView)estimate_total_layout.findViewById(R.id.priceView)).setText(String.format(Locale.US, "%.02f€", total_price));
			String vat_txt = (String) estimate_document.getFields().get("vat");
			((TextView)estimate_total_layout.findViewById(R.id.vatView)).setText(vat_txt);
			
			// Only the 6% and 21% rates are mapped; VAT is total_price times the rate, e.g. 100.00
			// at 21% gives 21.00 VAT and 121.00 in all.
			Map<String, Float> vat_values = new HashMap<String, Float>();
			vat_values.put("6%", 0.06f);
			vat_values.put("21%", 0.21f);
			
			float vat_value = vat_values.get( estimate_document.getFields().get("vat") );
			float total_vat = vat_value * total_price;
			
			((TextView)estimate_total_layout.findViewById(R.id.vatPriceView)).setText(String.format(Locale.US, "%.02f€", total_vat));
			((TextView)estimate_total_layout.findViewById(R.id.totalPriceView)).setText(String.format(Locale.US, "%.02f€", total_price + total_vat));
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			TextView place_view = (TextView)estimate_total_layout.findViewById(R.id.placeView);
			String place = (String)estimate_document.getFields().get("place");
			
			// Uses one wording when no place is given and another that names the place; both put
			// the signature text on the next line.
			place_view.setText(place.equals("") ?
						Localization.translateClean("txt_158") + " " + sdf.format((Date)estimate_document.getFields().get("date")) + "\n" + estimate_document.getFields().get("signature")
					:
						Localization.translateClean("txt_156") + " " + place + ", " + Localization.translateClean("txt_157") + " " + sdf.format((Date)estimate_document.getFields().get("date")) + "\n" + estimate_document.getFields().get("signature"));
			if (estimate_document.getFields().get("signatureImage") != null) {
				Bitmap bitmap = (Bitmap)estimate_document.getFields().get("signatureImage");
				((ImageView)estimate_total_layout.findViewById(R.id.signatureImageView)).setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}

			RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270.0f, metrics),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62.0f, metrics));
			pr.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
			page.addView(estimate_total_layout, pr);
		}

		// The name is the workplace id, or the translated label plus estimate name, followed
		// directly by a yyyy_MM_dd_HH_mm_ss timestamp, so exports made in different seconds get
		// different names.
		final String file_name = ((estimate_document.isEstimateMode() ? (String)estimate_document.getFields().get("workplaceId") : (Localization.translate("txt_152") + estimate_document.getEstimate().getName()))
				+ new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()));
		RelativeLayout.LayoutParams params_page = (RelativeLayout.LayoutParams) page.getLayoutParams();
		// 8.267 by 11.692 inches is the A4 sheet, so dividing the page's pixel size gives pixels
		// per inch; at density 2.0, 520 / 8.267 and 740 / 11.692 truncate to 62 and 63. page is
		// the last page built, whose params match every other page.
		final float ratio_x = (float) params_page.width / 8.267f;
		final float ratio_y = (float) params_page.height / 11.692f;
		PrintAttributes.Builder pab = new PrintAttributes.Builder();
		pab.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
		pab.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
		pab.setResolution(new PrintAttributes.Resolution("Rid", "Custom", (int)ratio_x, (int)ratio_y));
		PrintAttributes pa = pab.build();
		// All pages share this one document and the saved_pages list, which the layout callbacks
		// fill.
		final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, pa);
		final List<RelativeLayout> saved_pages = new ArrayList<RelativeLayout>();

		for (final RelativeLayout pageLayout : pages) {
			final ViewTreeObserver vto = pageLayout.getViewTreeObserver();
			// The listener is registered before the page is attached, so the layout pass that
			// follows addView triggers it.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
				@Override
				public void onGlobalLayout() {
					// Removing the listener first keeps later layout passes from adding the same
					// page to the PDF again.
					pageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// The page number is the page's position in pages, so numbering follows build
					// order even if callbacks arrive in another order.
					PdfDocument.Page pdf_page = pdfDocument.startPage(pages.indexOf(pageLayout));
					Canvas canvas = pdf_page.getCanvas();
					// The view is drawn at its own dip size, scaled to fill the PDF canvas; save
					// and restore confine the scale to this page.
					float scale_x = canvas.getWidth() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0f, metrics);
					float scale_y = canvas.getHeight() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370.0f, metrics);
					
					canvas.save();
					canvas.scale(scale_x, scale_y);
					pageLayout.draw(canvas);
					canvas.restore();
					
					pdfDocument.finishPage(pdf_page);
					// Each page is detached from the container once drawn.
					pdf_container.removeView(pageLayout);
					
					saved_pages.add(pageLayout);
					// containsAll is true only once every page has been drawn, so the document is
					// saved once, from the last callback.
					if (saved_pages.containsAll(pages)) {
						saveToDownloads(file_name, pdfDocument, callback);
					}
				}
				
			});
			pdf_container.addView(pageLayout, pageLayout.getLayoutParams());
			pageLayout.invalidate();
		}
	}
	
	/**
	 * Writes the document to name.pdf in the public Downloads folder, replacing a file of that
	 * name, then closes the document and calls the callback. An IOException is only printed, so
	 * the callback may get the path of a missing or partial file; the document is closed in both
	 * cases.
	 */
	static void saveToDownloads(String name, PrintedPdfDocument pdfDocument, PdfSavedCallback callback) {
		File file = null;
		try {
			File downloads_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// mkdirs also creates missing parent folders; its result is not checked.
			if (!downloads_dir.exists()) {
				downloads_dir.mkdirs();
			}
			file = new File(downloads_dir.getAbsolutePath() + "/" + name + ".pdf");
			// An existing file with the same name is deleted first, so the new PDF replaces it.
			if (file.exists()) {
				file.delete();
			}

			// Both streams are closed when the block ends, also when writing fails.
			try (FileOutputStream fos = new FileOutputStream(file); BufferedOutputStream bos = new BufferedOutputStream(fos)) {
				pdfDocument.writeTo(bos);

				fos.flush();
				bos.flush();
				// sync pushes the written bytes to storage before the stream closes and the
				// callback can open the file.
				fos.getFD().sync();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		pdfDocument.close();
		
		if (callback != null) {
			callback.onSaved(file);
		}
	}
	
}
