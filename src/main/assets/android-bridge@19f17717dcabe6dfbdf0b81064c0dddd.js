// The page side of the hybrid web view's bridge (HyWebView, bridge/Bridge.java). The page calls
// native handlers with WebViewJavascriptBridge.callHandler(name, data, callback) and gets
// {ret, data, errcode, errmsg} back; native calls the handlers the page registers with
// registerHandler(name, function (data, respond) {...}). Messages go to native through the
// injected _js2android, or through prompt(message, '__bridge__') where it is missing.
(function () {
  var native = window.WebViewJavascriptBridge;
  if (native && native.isRNXBridge) {
    return;
  }
  var callbacks = {};
  var handlers = {};
  var count = 0;

  function send(message) {
    var text = JSON.stringify(message);
    if (native && native._js2android) {
      native._js2android(text);
    } else {
      prompt(text, '__bridge__');
    }
  }

  window.WebViewJavascriptBridge = {
    isRNXBridge: true,
    callHandler: function (handlerName, data, callback) {
      if (typeof data === 'function') {
        callback = data;
        data = undefined;
      }
      var message = {handlerName: handlerName, data: data};
      if (callback) {
        message.callbackId = 'js_' + (++count) + '_' + new Date().getTime();
        callbacks[message.callbackId] = callback;
      }
      send(message);
    },
    registerHandler: function (handlerName, handler) {
      handlers[handlerName] = handler;
    },
    _android2js: function (text) {
      var message = JSON.parse(text);
      if (message.responseId) {
        var callback = callbacks[message.responseId];
        delete callbacks[message.responseId];
        if (callback) {
          callback(message.responseData);
        }
        return;
      }
      var respond = function (data) {
        if (message.callbackId) {
          send({responseId: message.callbackId, responseData: data});
        }
      };
      var handler = handlers[message.handlerName];
      if (handler) {
        handler(message.data, respond);
      } else {
        respond({ret: false, errmsg: 'no handler ' + message.handlerName});
      }
    }
  };
  document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
