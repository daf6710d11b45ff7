/*
 * window.whr.plugins.socket: the control connection.
 * Each action takes its arguments as one array, then the success and error callbacks:
 *   whr.plugins.socket.connect([userId, authorization, host, port, '', '', '', '', false], ok, fail);
 * The native side calls receive, dispatchConnect, dispatchCantconnect, dispatchNeverReconnect and
 * dispatchClosed; each is handed on to the page as a document event of the same name
 * ("whr.socket.receive"), its arguments in event.args.
 */
var exec = require('cordova/exec');

var FEATURE = 'WhrSocket';
var ACTIONS = ['connect', 'isConnected', 'encryptAndSendBinary', 'disconnect', 'disconnectAll',
    'insertPrdDevices', 'sendBlankQuery'];
var HOOKS = ['receive', 'dispatchConnect', 'dispatchCantconnect', 'dispatchNeverReconnect', 'dispatchClosed'];

ACTIONS.forEach(function (action) {
    module.exports[action] = function (args, success, error) {
        exec(success, error, FEATURE, action, args || []);
    };
});

HOOKS.forEach(function (hook) {
    module.exports[hook] = function () {
        cordova.fireDocumentEvent('whr.socket.' + hook, {args: Array.prototype.slice.call(arguments)});
    };
});
