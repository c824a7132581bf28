// Injected after <head> of every bundled page: promise wrappers over the native bridges, and the
// QvxAssistant that the popup and the headless page share.
(function () {
  var seq = 0, pending = {};
  // Answers of QvxNative.request: {status, body, type} or {error:1}.
  window.__qvxRes = function (id, r) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    if (r && r.error) p.reject(new Error('request failed')); else p.resolve(r);
  };
  window.qvxRequest = function (url, opts) {
    opts = opts || {};
    var id = ++seq;
    var pr = new Promise(function (resolve, reject) {
      pending[id] = { resolve: resolve, reject: reject };
      QvxNative.request(id, JSON.stringify({ m: opts.method || 'GET', u: url, h: opts.headers || {},
        b: opts.body == null ? null : opts.body, t: opts.timeout || 15000 }));
    });
    pr.id = id;
    return pr;
  };
  window.qvxCancel = function (id) { delete pending[id]; QvxNative.cancel(id); };

  function hub() {
    var fns = [];
    return { on: function (e) { fns.forEach(function (f) { f(e); }); }, listen: function (f) { fns.push(f); } };
  }
  // Model events: {t:'dl', state, bytes, total, ...} and answers {t:'res', id, ok, text|err}.
  var asks = {}, askSeq = 0;
  window.__qvxLlm = hub();
  window.__qvxLlm.listen(function (e) {
    var w = e.t === 'res' && asks[e.id];
    if (!w) return;
    delete asks[e.id];
    if (e.ok) w.resolve(e.text); else w.reject(new Error(e.err || 'error'));
  });
  window.qvxAsk = function (system, user, reset) {
    var id = 'a' + (++askSeq);
    return new Promise(function (resolve, reject) {
      asks[id] = { resolve: resolve, reject: reject };
      QvxLlm.ask(id, system, user, !!reset);
    });
  };
  // Assistant events: {t:'heard', text} and {t:'speak', state:'start'|'end'}.
  window.__qvxAssist = hub();

  if (typeof QvxLlm === 'undefined') return;
  window.QvxAssistant = {
    system: function (locked) {
      return 'You are the Evlelor Home assistant. Answer in one or two short sentences, ' +
        'in the language of the question.' + (locked ? ' The phone is locked: share no personal data.' : '');
    },
    // A locked question starts a fresh conversation, so the locked prompt applies and the unlocked
    // conversation stays out of reach.
    ask: function (text, locked) { return qvxAsk(this.system(locked), text, locked); },
    // The keep-alive notification's question: always resolves to {ok, reply, spoken}.
    background: function (message, opts) {
      return this.ask(message, opts && opts.locked).then(function (reply) {
        return { ok: true, reply: reply, spoken: reply };
      }, function (e) {
        var msg = 'Assistant is not ready: ' + e.message;
        return { ok: false, reply: msg, spoken: msg };
      });
    },
    wake: function () {}
  };
})();
