// Injected into every finished page: defines the functions the app calls on the MobileApp object,
// unless the page has its own, and hands each value on as a window event named after the function.
(function () {
  var app = window.MobileApp;
  if (!app) return;
  function define(name, parse) {
    if (typeof app[name] === 'function') return;
    app[name] = function (value) {
      window.dispatchEvent(new CustomEvent(name, { detail: parse ? JSON.parse(value) : value }));
    };
  }
  define('handleDownloadError', true);
  define('fbCallback');
  define('googleCallback');
  define('dropboxCallback');
})();
