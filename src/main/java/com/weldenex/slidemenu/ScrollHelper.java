/*
 * Answers, for a view that may lie under a horizontal drag, whether that view can still scroll in
 * the drag's direction and whether it should stop the drag outright. The public static methods
 * look up one ScrollDelegate per concrete view class, build it on first use from an instanceof
 * chain, and keep it in a shared static cache. The built-in delegates cover ViewPager,
 * HorizontalScrollView, WebView, SwipeRefreshLayout and SlideMenu. Any other class goes to
 * fallbackProvider when one is set. Across the delegates, a negative scrollAxis asks about moving
 * toward the later or right-hand end and a positive one toward the start.
 */
package com.weldenex.slidemenu;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class ScrollHelper {
    /**
     * Keyed by the view's runtime class, so every instance of a class shares one delegate; the
     * weak keys let a class's entry be dropped once that class object is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<Class<? extends View>, ScrollDelegate> delegateCache = new WeakHashMap<Class<? extends View>, ScrollDelegate>();

    /**
     * Consulted only for views that match none of the built-in types in getDelegate; while it is
     * null, such views have no delegate.
     */
    private static ScrollDelegateProvider fallbackProvider;

    /**
     * Both methods receive the view being tested and the drag's signed axis value; implementations
     * read live view state on each call instead of storing it, which is why one instance can be
     * shared per class.
     */
    public interface ScrollDelegate {
        boolean canScroll(View scrollParent, int scrollAxis);

        boolean blocksScroll(View scrollParent, int scrollAxis);
    }

    /**
     * A view with no delegate is reported as unable to scroll, so the drag is treated as free to
     * proceed past it.
     */
    public static boolean canScroll(View scrollParent, int scrollAxis) {
        ScrollDelegate delegate = getDelegate(scrollParent);
        return delegate == null ? false : delegate.canScroll(scrollParent, scrollAxis);
    }

    /**
     * Likewise reports no blocking for a view type that has no delegate.
     */
    public static boolean blocksScroll(View scrollParent, int scrollAxis) {
        ScrollDelegate delegate = getDelegate(scrollParent);
        return delegate == null ? false : delegate.blocksScroll(scrollParent, scrollAxis);
    }

    private static ScrollDelegate getDelegate(View v) {
        Class<? extends View> clazz = v.getClass();
        // The first call for a class builds and caches its delegate; later calls for any view of
        // that class reuse it without repeating the instanceof checks.
        ScrollDelegate d = delegateCache.get(clazz);
        if (d == null) {
            if (v instanceof ViewPager) {
                d = new ViewPagerDelegate();
            } else if (v instanceof HorizontalScrollView) {
                d = new HorizontalScrollDelegate();
            } else if (v instanceof WebView) {
                d = new WebViewDelegate();
            } else if (v instanceof SwipeRefreshLayout) {
                d = new SwipeRefreshDelegate();
            } else if (v instanceof SlideMenu) {
                d = new SlideMenuDelegate();
            } else if (fallbackProvider != null) {
                // If the provider returns null, null is stored and returned; since a stored null
                // reads back as absent, the provider is asked again on the next call.
                d = fallbackProvider.createDelegate(v);
            } else return null;

            delegateCache.put(clazz, d);
        }
        return d;
    }

    private static class ViewPagerDelegate implements ScrollDelegate {
        @Override
        public boolean canScroll(View scrollParent, int scrollAxis) {
            ViewPager pager = (ViewPager) scrollParent;
            PagerAdapter adapter = pager.getAdapter();
            if (adapter == null || adapter.getCount() == 0) {
                return false;
            }

            int item = pager.getCurrentItem();
            // With 5 pages on page 4 (the last), a negative axis is false and a positive one true;
            // on page 0 only a negative axis returns true.
            if ((scrollAxis < 0 && item < adapter.getCount() - 1) ||
                    (scrollAxis > 0 && item > 0)) {
                return true;
            }

            return false;
        }

        @Override
        public boolean blocksScroll(View scrollParent, int scrollAxis) {
            return false;
        }
    }

    private static class HorizontalScrollDelegate implements ScrollDelegate {

        @Override
        public boolean canScroll(View scrollParent, int scrollAxis) {
            HorizontalScrollView scrollView = (HorizontalScrollView) scrollParent;
            int from = scrollView.getScrollX();

            if (scrollView.getChildCount() == 0) {
                return false;
            }
            // Only the first child's width counts as the content width; e.g. a 1000 px child in a
            // 400 px view scrolled to x 600 is at its right edge, so a negative axis returns false
            // while a positive one returns true.
            if ((scrollAxis < 0 && from < scrollView.getChildAt(0).getWidth() - scrollView.getWidth()) ||
                    (scrollAxis > 0 && from > 0)) {
                return true;
            }

            return false;
        }

        @Override
        public boolean blocksScroll(View scrollParent, int scrollAxis) {
            return false;
        }
    }

    private static class SlideMenuDelegate implements ScrollDelegate {

        @Override
        public boolean canScroll(View scrollParent, int scrollAxis) {
            SlideMenu slideMenu = (SlideMenu) scrollParent;

            View l = slideMenu.getPrimaryMenu();
            View r = slideMenu.getSecondaryMenu();
            // When open, only a drag back toward the menu that is currently visible counts as
            // scrollable; when closed, any present menu on the matching side counts, whatever its
            // visibility.
            if (slideMenu.isOpen()) {
                if (l != null && l.getVisibility() == View.VISIBLE && scrollAxis < 0) {
                    return true;
                }
                if (r != null && r.getVisibility() == View.VISIBLE && scrollAxis > 0) {
                    return true;
                }
            } else {
                if ((l != null && scrollAxis > 0) || (r != null && scrollAxis < 0)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean blocksScroll(View scrollParent, int scrollAxis) {
            return false;
        }
    }

    private static class WebViewDelegate implements ScrollDelegate {
        @Override
        public boolean canScroll(View scrollParent, int scrollAxis) {
            try {
                // The offset and range methods are fetched by reflection and made accessible on
                // every call, since they cannot be called directly from here.
                Method scrollX = WebView.class.getDeclaredMethod("computeHorizontalScrollOffset");
                Method scrollrange = WebView.class.getDeclaredMethod("computeHorizontalScrollRange");
                scrollX.setAccessible(true);
                scrollrange.setAccessible(true);
                int maxX = (Integer) scrollrange.invoke(scrollParent);
                int scrollOffset = (Integer) scrollX.invoke(scrollParent);

                // The positive-axis test uses the view's own scrollX, while the negative-axis test
                // compares the reflected offset with the range minus the view width.
                if ((scrollAxis > 0 && scrollParent.getScrollX() > 0) || (scrollAxis < 0 && scrollOffset < maxX - scrollParent.getWidth())) {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean blocksScroll(View scrollParent, int scrollAxis) {
            return false;
        }
    }

    /**
     * Never scrollable but always blocking, so a SwipeRefreshLayout under the drag stops it
     * regardless of direction.
     */
    private static class SwipeRefreshDelegate implements ScrollDelegate {

        @Override
        public boolean canScroll(View scrollParent, int scrollAxis) {
            return false;
        }

        @Override
        public boolean blocksScroll(View scrollParent, int scrollAxis) {
            return true;
        }
    }
}
