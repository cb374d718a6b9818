/*
 * jsBridge.callHandler(name, arg) calls the method "name" of the Java object that BaseWrapperBridge
 * exposes as window.wrapperBridgeAndroid (NewsDetailJSInterface: onPrimaryMultimediaClick,
 * onSecondaryMultimediaClick, launchYoutube(videoId)). Without that object the call does nothing.
 */
var jsBridge = {
  callHandler: function (name, arg) {
    var bridge = window.wrapperBridgeAndroid;
    if (!bridge || !bridge[name]) {
      return;
    }
    if (arg === undefined) {
      bridge[name]();
    } else {
      bridge[name](String(arg));
    }
  }
};
