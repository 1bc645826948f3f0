// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the picker's item-selected event, handed on to the RN 0.63 one.
package com.facebook.rn30.react.views.picker.events;

public class PickerItemSelectEvent extends com.facebook.react.views.picker.events.PickerItemSelectEvent {

    public PickerItemSelectEvent(int viewTag, int position) {
        super(viewTag, position);
    }
}
