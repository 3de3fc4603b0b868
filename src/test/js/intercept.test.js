// The bridge script on the POS origin sends intercepted prints to printPage.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

test('window.open of an intercepted printview goes to printPage, others open', () => {
  const printed = [];
  const opened = [];
  const listeners = {};
  const window = {
    __ioneToken: 'tok',
    open: (url) => { opened.push(url); return {}; },
    addEventListener: (type, f) => { listeners[type] = f; },
    dispatchEvent: () => true,
    IonePrinterNative: {
      loadSettings: () => JSON.stringify({ interceptDoctypes: ['POS Invoice', 'URY KOT'] }),
      printPage: (...args) => printed.push(args),
      failedCount: () => 0,
      toast: () => {},
      log: () => {},
    },
  };
  const context = {
    window,
    location: new URL('https://cafe-1.galvoto.com/app/point-of-sale'),
    document: { readyState: 'complete', body: null },
    URL, Promise, Event: class { constructor(t) { this.type = t; } }, CustomEvent: class {},
  };
  vm.runInNewContext(fs.readFileSync(path.join(__dirname, '../../main/assets/ione-bridge.js'), 'utf8'), context);

  assert.strictEqual(window.open('/printview?doctype=POS%20Invoice&name=X&trigger_print=1'), null);
  assert.strictEqual(printed.length, 1);
  const [token, url, doctype, name, replyId] = printed[0];
  assert.strictEqual(token, 'tok');
  assert.strictEqual(url, 'https://cafe-1.galvoto.com/printview?doctype=POS%20Invoice&name=X&trigger_print=1');
  assert.strictEqual(doctype, 'POS Invoice');
  assert.strictEqual(name, 'X');
  assert.match(replyId, /^[A-Za-z0-9_-]+$/);

  window.open('/printview?doctype=Item');
  assert.deepStrictEqual(opened, ['/printview?doctype=Item']);
  assert.strictEqual(printed.length, 1);
});
