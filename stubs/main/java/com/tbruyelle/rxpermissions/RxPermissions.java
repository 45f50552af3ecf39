// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, not served by any registry): asks for
// permissions that are not yet granted through a headless fragment of the activity and emits the
// answers the system gives to it.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** One Boolean per trigger item: true when every permission is granted. */
    public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
        return new Observable.Transformer<Object, Boolean>() {
            @Override
            public Observable<Boolean> call(Observable<Object> trigger) {
                return request(trigger, permissions).buffer(permissions.length)
                        .map(new Func1<List<Permission>, Boolean>() {
                            @Override
                            public Boolean call(List<Permission> results) {
                                for (Permission p : results) {
                                    if (!p.granted) {
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
            }
        };
    }

    /** One Permission per requested permission and trigger item. */
    public Observable.Transformer<Object, Permission> ensureEach(final String... permissions) {
        return new Observable.Transformer<Object, Permission>() {
            @Override
            public Observable<Permission> call(Observable<Object> trigger) {
                return request(trigger, permissions);
            }
        };
    }

    private Observable<Permission> request(Observable<Object> trigger, final String... permissions) {
        return trigger.concatMap(new Func1<Object, Observable<Permission>>() {
            @Override
            public Observable<Permission> call(Object o) {
                List<Observable<Permission>> results = new ArrayList<>();
                List<String> asked = new ArrayList<>();
                RxPermissionsFragment fragment = null;
                for (String permission : permissions) {
                    // The stub checks each permission on every Android version, unlike
                    // RxPermissions, which reports every permission granted below Android 6.0
                    // without asking.
                    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        results.add(Observable.just(new Permission(permission, true, false)));
                    } else {
                        if (fragment == null) {
                            fragment = fragment();
                        }
                        // The stub always makes a fresh subject and replaces any pending one for
                        // the same permission. RxPermissions instead reuses a pending subject and
                        // does not ask again.
                        PublishSubject<Permission> subject = PublishSubject.create();
                        fragment.subjects.put(permission, subject);
                        results.add(subject);
                        asked.add(permission);
                    }
                }
                if (fragment != null) {
                    fragment.requestPermissions(asked.toArray(new String[0]), 42);
                }
                return Observable.concat(Observable.from(results));
            }
        });
    }

    private RxPermissionsFragment fragment() {
        FragmentManager manager = activity.getFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        return fragment;
    }
}
