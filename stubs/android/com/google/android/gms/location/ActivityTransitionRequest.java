// Stand-in for Google Play services' ActivityTransitionRequest (play-services-location is left out
// of the build): the transitions to be told about.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }
}
