package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d;
import androidx.core.g.u;
import androidx.fragment.app.m;
import androidx.fragment.app.t;
import androidx.lifecycle.f;
import androidx.lifecycle.g;
import androidx.lifecycle.i;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter that keeps one fragment per item id in c and places each fragment's view into its
 * holder's FrameLayout container.
 */
public abstract class a extends RecyclerView.a<b> implements c {
    f a_3;
    m b_3;
    d<androidx.fragment.app.d> c;
    private a_2 d;

    @Override
    public long getItemId(int position) {
        // Item id is the position itself, so c is keyed by position and the fragment tag "f" + id
        // is unique per page.
        return (long) position;
    }


    /**
     * Places the fragment stored for this holder's item id into the holder container; the fragment
     * must already be in c, or this throws.
     */
    void a(final b holder) {
        final androidx.fragment.app.d fragment = this.c.a(holder.getItemId());
        if (fragment != null) {
            final FrameLayout container = holder.a();
            final View view = fragment.getView();
            // A fragment that is not added must not have a view yet; any other combination breaks
            // the placement logic below.
            if (!fragment.isAdded() && view != null) {
                throw new IllegalStateException("Design assumption violated.");
            }
            // Added but its view is not created yet, so wait for the view-created callback before
            // attaching it.
            if (fragment.isAdded() && view == null) {
                a(fragment, container);
            } else if (!fragment.isAdded() || view.getParent() == null) {
                if (fragment.isAdded()) {
                    a(view, container);
                } else if (!a()) {
                    a(fragment, container);
                    t transaction = this.b_3.a();
                    StringBuilder sb = new StringBuilder();
                    sb.append("f");
                    sb.append(holder.getItemId());
                    // The tag is "f" plus the item id, e.g. "f3" for item 3, and the fragment is
                    // capped at STARTED until a_2 picks which one to resume.
                    transaction.a(fragment, sb.toString()).a(fragment, f.b.STARTED).d();
                    // Passes false because the data set did not change; this only re-evaluates
                    // which fragment is current.
                    this.d.a(false);
                } else if (!this.b_3.f()) {
                    // Retry once the state is no longer saved
                    this.a_3.a(new g() {
                        @Override
                        public void a(i source, f.a event) {
                            if (!a.this.a()) {
                                source.getLifecycle().b(this);
                                // Retries only if the holder container is still attached, since a
                                // detached holder may have been recycled.
                                if (u.B(holder.a())) {
                                    a.this.a(holder);
                                }
                            }
                        }
                    });
                }
            } else if (view.getParent() != container) {
                a(view, container);
            }
        } else {
            throw new IllegalStateException("Design assumption violated.");
        }
    }

    /**
     * Registers a one-shot callback that moves the fragment's view into the container once it is
     * created, then unregisters itself.
     */
    private void a(final androidx.fragment.app.d fragment, final FrameLayout container) {
        this.b_3.a(new m.a() {
            @Override
            public void a(m fm, androidx.fragment.app.d f, View v, Bundle savedInstanceState) {
                if (f == fragment) {
                    fm.a(this);
                    a.this.a(v, container);
                }
            }
        }, false);
    }

    /**
     * Container holds at most one child; an old view is removed first, and the view is detached
     * from any previous parent because addView rejects a view that already has one.
     */
    void a(View view, FrameLayout frameLayout) {
        if (frameLayout.getChildCount() > 1) {
            throw new IllegalStateException("Design assumption violated.");
        } else if (view.getParent() != frameLayout) {
            if (frameLayout.getChildCount() > 0) {
                frameLayout.removeAllViews();
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frameLayout.addView(view);
        }
    }

    /**
     * True while b_3.g() holds; while true, fragment transactions are deferred.
     */
    boolean a() {
        return this.b_3.g();
    }

    // Keeps the current page's fragment RESUMED and caps the others at STARTED
    class a_2 {
        a a;
        private androidx.viewpager2.a.f b_3;
        private long c;

        /**
         * Does nothing unless idle (scroll state 0), not in state a(), c is non-empty, and the
         * current item is in range; dataSetChanged forces a pass even when the current id is
         * unchanged.
         */
        void a(boolean dataSetChanged) {
            if (!this.a.a()) {
                if (this.b_3.getScrollState() == 0) {
                    if (!this.a.c.c() && this.a.getItemCount() != 0) {
                        int currentItem = this.b_3.getCurrentItem();
                        if (currentItem < this.a.getItemCount()) {
                            long itemId = this.a.getItemId(currentItem);
                            if (itemId != this.c || dataSetChanged) {
                                androidx.fragment.app.d currentFragment = this.a.c.a(itemId);
                                // c must hold an added fragment for the current id, otherwise the
                                // previous choice in c is kept.
                                if (currentFragment != null && currentFragment.isAdded()) {
                                    this.c = itemId;
                                    t transaction = this.a.b_3.a();
                                    androidx.fragment.app.d toResume = null;
                                    for (int ix = 0; ix < this.a.c.b(); ix++) {
                                        long thisItemId = this.a.c.b(ix);
                                        androidx.fragment.app.d fragment = this.a.c.c(ix);
                                        if (fragment.isAdded()) {
                                            if (thisItemId != this.c) {
                                                transaction.a(fragment, f.b.STARTED);
                                            } else {
                                                toResume = fragment;
                                            }
                                            // Only the current page's fragment keeps its menu
                                            // visible.
                                            fragment.setMenuVisibility(thisItemId == this.c);
                                        }
                                    }
                                    // RESUMED is set after all others are capped so that exactly
                                    // one fragment ends up resumed.
                                    if (toResume != null) {
                                        transaction.a(toResume, f.b.RESUMED);
                                    }
                                    // Empty transactions are not committed.
                                    if (!transaction.i()) {
                                        transaction.d();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
