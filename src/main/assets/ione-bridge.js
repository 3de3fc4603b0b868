/*
 * Page side of the printer bridge. Injected into the local page and the POS page after a
 * preamble that sets __ioneToken (and __ioneAdmin on the local origin only) and __ioneInit.
 * Defines window.IonePrinter, the reply callback __ionePrintCB and the event hook __ioneEvent.
 */
(function () {
  'use strict';
  if (window.__ioneBridgeLoaded) return;  // injected again on page finish and history update
  var N = window.IonePrinterNative;
  if (!N) return;
  window.__ioneBridgeLoaded = true;

  var token = window.__ioneAdmin || window.__ioneToken || '';
  var waiting = {};
  var seq = 0;

  /** Replies of the methods that take a reply id: {ok, info, extra}. */
  window.__ionePrintCB = function (id, ok, info, extra) {
    var done = waiting[id];
    if (!done) return;
    delete waiting[id];
    done({ ok: !!ok, info: info || '', extra: extra });
  };

  /** Job ids and render reports, passed on to the page as an "ione-event" DOM event. */
  window.__ioneEvent = function (e) {
    try { window.dispatchEvent(new CustomEvent('ione-event', { detail: e })); } catch (ignored) { }
  };

  function call(name, args) {
    return N[name].apply(N, [token].concat(args || []));
  }

  function later(name, args) {
    return new Promise(function (resolve) {
      var id = 'r' + (++seq) + '_' + Date.now();
      waiting[id] = resolve;
      call(name, args.concat([id]));
    });
  }

  function json(text, fallback) {
    try { return JSON.parse(text); } catch (e) { return fallback; }
  }

  var P = {
    init: window.__ioneInit || '',
    version: function () { return N.version(); },
    setSite: function (site) { return call('setSite', [site]); },
    loadPrinters: function () { return json(call('loadPrinters'), []); },
    savePrinters: function (list) { return call('savePrinters', [JSON.stringify(list)]); },
    loadSettings: function () { return json(call('loadSettings'), {}); },
    saveSettings: function (s) { return call('saveSettings', [JSON.stringify(s)]); },
    clearConfig: function () { return call('clearConfig'); },
    printPage: function (url, doctype, name) { return later('printPage', [url, doctype, name]); },
    printText: function (doctype, name, lines) { return later('printText', [doctype, name, JSON.stringify(lines)]); },
    testPrint: function (target, dots, cut, cutMode) { return later('testPrint', [target, dots, cut, cutMode]); },
    testCut: function (target, dots) { return later('testCut', [target, dots]); },
    listJobs: function () { return json(call('listJobs'), []); },
    failedCount: function () { return call('failedCount'); },
    reprint: function (jobId, target) { return call('reprint', [jobId, target || '']); },
    reprintUncertain: function (jobId, target) { return call('reprintUncertain', [jobId, target || '']); },
    dismissJob: function (jobId) { return call('dismissJob', [jobId]); },
    dismissTarget: function (jobId, target) { return call('dismissTarget', [jobId, target]); },
    resolveJob: function (jobId, status) { return call('resolveJob', [jobId, status]); },
    localSubnet: function () { return call('localSubnet'); },
    discover: function (prefix, port, timeoutMs) { return later('discover', [prefix, port, timeoutMs]); },
    probe: function (host, port, timeoutMs) { return later('probe', [host, port, timeoutMs]); },
    identify: function (host, timeoutMs) { return later('identify', [host, timeoutMs]); },
    checkAll: function () { return later('checkAll', []); },
    httpStatus: function (url) { return later('httpStatus', [url]); },
    listUsb: function () { return json(call('listUsb'), []); },
    hasUsb: function (vid, pid) { return call('hasUsb', [vid, pid]); },
    requestUsb: function (vid, pid) { return later('requestUsb', [vid, pid]); },
    hasBluetoothPermission: function () { return call('hasBluetoothPermission'); },
    requestBluetoothPermission: function () { return call('requestBluetoothPermission'); },
    listBluetooth: function () { return json(call('listBluetooth'), []); },
    takeRenderFailures: function () { return json(call('takeRenderFailures'), []); },
    openPrinterSetup: function () { return call('openPrinterSetup'); },
    log: function (msg) { return call('log', [String(msg)]); },
    getLog: function () { return call('getLog'); },
    toast: function (msg) { return call('toast', [String(msg)]); }
  };
  window.IonePrinter = P;

  // The POS page: its prints of the chosen doctypes go to the printers, not the browser.
  if (!window.__ioneAdmin && location.hostname !== 'localhost') {
    var browserOpen = window.open;
    window.open = function (url) {
      try {
        var u = new URL(String(url), location.href);
        var doctype = u.searchParams.get('doctype') || '';
        var chosen = (P.loadSettings().interceptDoctypes || []).some(function (d) {
          return String(d).toLowerCase() === doctype.toLowerCase();
        });
        if (/\/printview$/.test(u.pathname) && doctype && chosen) {
          P.printPage(u.href, doctype, u.searchParams.get('name') || '').then(function (r) {
            if (!r.ok) P.toast('تعذّرت الطباعة: ' + r.info);
          });
          return null;
        }
      } catch (e) {
        P.log('open: ' + e);
      }
      return browserOpen.apply(window, arguments);
    };

    var button = null;
    var showFailed = function () {
      if (!button) return;
      var n = P.failedCount();
      button.textContent = n > 0 ? 'الطابعة ⚠ ' + n : 'الطابعة';
      button.style.background = n > 0 ? '#b3261e' : '#1f5f99';
    };
    var addButton = function () {
      if (button || !document.body) return;
      button = document.createElement('button');
      button.type = 'button';
      button.style.cssText = 'position:fixed;left:8px;bottom:8px;z-index:2147483647;padding:6px 10px;'
        + 'border:0;border-radius:6px;color:#fff;font:14px sans-serif;opacity:.85';
      button.onclick = function () { P.openPrinterSetup(); };
      document.body.appendChild(button);
      showFailed();
    };
    window.addEventListener('ione-event', showFailed);
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', addButton);
    else addButton();
  }

  // The fallback path injects after the page's own scripts ran: tell the page.
  window.dispatchEvent(new Event('ione-ready'));
})();
