// Stand-in for firebase-installations' component registrar (see FirebaseInstallations): it gives
// FirebaseApp's components the stand-in as their FirebaseInstallationsApi. The manifest names it
// under ComponentDiscoveryService, as the library's own manifest does.
package com.google.firebase.installations;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;

import java.util.Collections;
import java.util.List;

public class FirebaseInstallationsRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> new FirebaseInstallations(container.get(FirebaseApp.class)))
                .build());
    }
}
