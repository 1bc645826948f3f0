// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the main package, handed on to the RN 0.63 one.
package com.facebook.rn30;

public class MainReactPackage extends com.facebook.react.shell.MainReactPackage {
}
