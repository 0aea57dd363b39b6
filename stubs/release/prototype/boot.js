// Stand-in release: reports the runtime healthy over the bridge, then starts the renderer that
// renderer-config.json names.
fetch('renderer-config.json').then(function (response) { return response.json(); }).then(function (config) {
  deckNative.postMessage(JSON.stringify({v: 1, id: 'boot', op: 'updates.healthy'}));
  var style = document.createElement('link');
  style.rel = 'stylesheet';
  style.href = '/renderer/' + config.stylesheet;
  document.head.appendChild(style);
  import('/renderer/' + config.entryModule);
});
