/*
 * cordova.plugins.whrSmartLink: network setup, binding and the device list.
 * Each action takes its arguments as one array, then the success and error callbacks:
 *   cordova.plugins.whrSmartLink.getSSID([], onSsid, onError);
 * The native side calls onekeyDone and bluetoothDone; each is handed on to the page as a document
 * event of the same name ("whrSmartLink.onekeyDone"), its arguments in event.args.
 */
var exec = require('cordova/exec');

var FEATURE = 'WhrSmartLink';
var ACTIONS = ['analysisQrcode', 'changeWifi', 'findWhrAp', 'whrAp', 'bind', 'startConfig', 'stopConfig',
    'getSSID', 'is5G', 'getlistAndUpdate', 'findWhrBluetooth', 'connectBluetooth', 'isConnectBluetooth',
    'enableAliLog'];
var HOOKS = ['onekeyDone', 'bluetoothDone'];

ACTIONS.forEach(function (action) {
    module.exports[action] = function (args, success, error) {
        exec(success, error, FEATURE, action, args || []);
    };
});

HOOKS.forEach(function (hook) {
    module.exports[hook] = function () {
        cordova.fireDocumentEvent('whrSmartLink.' + hook, {args: Array.prototype.slice.call(arguments)});
    };
});
