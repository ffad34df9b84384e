// Stand-in for the support library's MediaRouteSelector: the control categories a MediaRouter
// callback asks for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> mCategories;

    private MediaRouteSelector(List<String> categories) {
        mCategories = categories;
    }

    public static final class Builder {
        private final List<String> mCategories = new ArrayList<>();

        /**
         * A null category is added here; the support library throws instead.
         */
        public Builder addControlCategory(String category) {
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mCategories));
        }
    }
}
