/*
 * Preference row that fills its bound view from optional branding assets: an image into imageView,
 * body text into textBody and a tag line into textSub. onBindView reads the assets again on every
 * bind. Each asset is loaded in its own try block, so a missing one hides only its own child view.
 * If none of the three loads, the whole row is hidden.
 */
package com.dortarix.anysend.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarix.anysend.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomInfoPreference extends Preference {

	public CustomInfoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomInfoPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Becomes true as soon as any one asset loads, and later decides whether the row stays
		// visible.
		boolean isSet = false;
		try {
			InputStream inputStream = getContext().getAssets().open("branding/image.png");
			Drawable drawable = Drawable.createFromStream(inputStream, null);
			ImageView imageView = view.findViewById(R.id.imageView);
			imageView.setImageDrawable(drawable);
			view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
			isSet = true;
			inputStream.close();
		} catch (IOException e) {
			// Opening a missing asset throws IOException, which hides only the image view.
			view.findViewById(R.id.imageView).setVisibility(View.GONE);
		}
		try (InputStream inputStream = getContext().getAssets().open("branding/text.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder textStringBuilder = new StringBuilder();
			String line;
			// Each line gets a trailing newline, which trim at the end removes along with edge
			// whitespace, so "Hi\nThere\n" is shown as "Hi\nThere".
			while ((line = r.readLine()) != null) {
				textStringBuilder.append(line);
				textStringBuilder.append('\n');
			}
			TextView textView = view.findViewById(R.id.textBody);
			textView.setText(textStringBuilder.toString().trim());
			view.findViewById(R.id.textBody).setVisibility(View.VISIBLE);
			isSet = true;
		} catch (IOException e) {
			view.findViewById(R.id.textBody).setVisibility(View.GONE);
		}
		// Tag text follows the same read, trim and hide-on-failure steps as the body text.
		try (InputStream inputStream = getContext().getAssets().open("branding/tag.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder textStringBuilder = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				textStringBuilder.append(line);
				textStringBuilder.append('\n');
			}
			TextView textView = view.findViewById(R.id.textSub);
			textView.setText(textStringBuilder.toString().trim());
			view.findViewById(R.id.textSub).setVisibility(View.VISIBLE);
			isSet = true;
		} catch (IOException e) {
			view.findViewById(R.id.textSub).setVisibility(View.GONE);
		}
		// A single loaded asset is enough to keep the row visible.
		if (!isSet) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

}
