// Runs the injected script against a stand-in window (the WebView under Robolectric runs no script).
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const script = fs.readFileSync(`${__dirname}/../../main/assets/js/mobileapp.js`, 'utf8');

test('each native call reaches the page as an event; a second injection changes nothing', () => {
  const window = new EventTarget();
  window.MobileApp = {};
  const context = vm.createContext({ window, CustomEvent });
  vm.runInContext(script, context);
  const first = { ...window.MobileApp };
  vm.runInContext(script, context);
  assert.deepStrictEqual({ ...window.MobileApp }, first);
  const seen = {};
  for (const name of ['handleDownloadError', 'fbCallback', 'googleCallback', 'dropboxCallback']) {
    window.addEventListener(name, (event) => { seen[name] = event.detail; });
  }
  window.MobileApp.handleDownloadError('{"fileName":"a.jpg","album":"Wed","url":"https:\\/\\/h\\/1","reason":"Unknown"}');
  window.MobileApp.fbCallback('fb-token');
  window.MobileApp.googleCallback('g-token');
  window.MobileApp.dropboxCallback('db-token');
  // deepEqual: the parsed object comes from the script's own realm.
  assert.deepEqual(seen, {
    handleDownloadError: { fileName: 'a.jpg', album: 'Wed', url: 'https://h/1', reason: 'Unknown' },
    fbCallback: 'fb-token',
    googleCallback: 'g-token',
    dropboxCallback: 'db-token',
  });
});
