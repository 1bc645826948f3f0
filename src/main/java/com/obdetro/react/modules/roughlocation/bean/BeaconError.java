/*
 * Names each reason a beacon or location request can fail, from disabled or denied location and
 * closed Bluetooth to unavailable or failed iBeacon ranging.
 */
package com.obdetro.react.modules.roughlocation.bean;

public enum BeaconError {
    RNXBeaconErrorTypeUnknown, // 未知错误
    RNXBeaconErrorTypeLocationServicesDisabled, // 系统定位服务关闭
    RNXBeaconErrorTypeLocationDenied, // 用户拒绝授权定位
    RNXBeaconErrorTypeLocationNotDetermined, // 用户没有授权定位过，没有系统弹框
    RNXBeaconErrorTypeLocationRestricted, // 定位服务被系统禁止
    RNXBeaconErrorTypeBuletoothClose, // 蓝牙关闭
    RNXBeaconErrorTypeRangingUnavailable, // iBeacon监测不可用错误
    RNXBeaconErrorTypeRangingFail // IBeacon测距错误
}
