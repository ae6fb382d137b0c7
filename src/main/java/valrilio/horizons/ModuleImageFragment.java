/*
 * Takes the current course and module from static positions and shows the title and a "current /
 * total" counter. It fills a ViewPager with one ImageView per image. The pager builds pages as
 * they are needed: instantiateItem adds a fresh view and starts an AQuery load from the module
 * picture URL, and destroyItem removes that view. The page-change listener is the only code that
 * updates the counter.
 */
package valrilio.horizons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Image;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

/**
 * Shows the images of the current module as slides, one per page, with the slide number below.
 * Back on this page returns to the course page (IndexActivity).
 */
public class ModuleImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The module adapter has already set the previous page to the course page.
		PageControl.setCurrentPage(PageControl.MODULE_IMAGE);

		View view = inflater.inflate(R.layout.module_image, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);

		Module module = Course.courseListArray.get(Course.currentCoursePage).getModuleList()
				.get(Module.currentModulePosition);
		final ArrayList<Image> images = module.getImages();
		((TextView) view.findViewById(R.id.moduleImageTitle)).setText(module.getName());
		final TextView count = (TextView) view.findViewById(R.id.moduleImageCount);
		// Starts at page 1; with no images this reads "1 / 0" and the pager stays empty.
		count.setText("1 / " + images.size());

		final AQuery aq = new AQuery(getActivity());
		ViewPager pager = (ViewPager) view.findViewById(R.id.moduleImagePager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key is the view returned by instantiateItem itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView slide = new ImageView(getActivity());
				container.addView(slide);
				// AQuery's flags here skip the memory cache and use its file cache.
				aq.id(slide).image(Link.getModulePicURL(images.get(position).getFilename()), false, true);
				return slide;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so the second page shows "2 / n".
				count.setText((position + 1) + " / " + images.size());
			}
		});
		return view;
	}
}
