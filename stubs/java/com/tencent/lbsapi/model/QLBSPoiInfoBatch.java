// Stand-in for the location SDK (com.tencent.lbsapi), which can't be had here. Written from its
// caller lbs.LbsManagerV2, which takes it in two callbacks and reads nothing from it. The
// stand-in service never makes one.
package com.tencent.lbsapi.model;

public class QLBSPoiInfoBatch {
}
