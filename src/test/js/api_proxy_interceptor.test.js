// api_proxy_interceptor.js 在 node 中以假的 window / AndroidApiProxy 執行
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const script = fs.readFileSync(__dirname + '/../../main/assets/api_proxy_interceptor.js', 'utf8');

function page() {
    const calls = [];
    const logs = [];
    const window = new EventTarget();
    class FakeXhr extends EventTarget {
        open(method, url) { this.opened = [method, url]; }
        send() { this.sentOriginal = true; }
        setRequestHeader() {}
    }
    Object.assign(window, {
        location: { href: 'http://www.mydata.com/v2/page.html' },
        fetch: async (url) => 'original ' + url,
        XMLHttpRequest: FakeXhr,
        AndroidApiProxy: {
            proxyRequest: (...args) => calls.push(args),
            logError: (...args) => logs.push(['error', ...args]),
            logUnhandledRejection: (...args) => logs.push(['rejection', ...args]),
        },
    });
    window.window = window;
    for (const name of ['URL', 'Headers', 'Response', 'Request', 'Promise', 'JSON', 'atob', 'TextDecoder', 'Uint8Array',
        'Event', 'Date', 'String', 'Object', 'TypeError', 'Error']) window[name] = globalThis[name];
    const context = vm.createContext(window);
    vm.runInContext(script, context);
    const answer = (index, result) => window.__apiProxyCallback__(calls[index][0],
        Buffer.from(JSON.stringify(result), 'utf8').toString('base64'));
    return { window, context, calls, logs, answer };
}

test('fetch to the local site goes through the bridge and settles from the callback', async () => {
    const { window, calls, answer } = page();
    const pending = window.fetch('/api/user?id=1', { method: 'post', headers: { 'X-Token': 'a' }, body: '{"a":1}' });
    assert.deepStrictEqual(calls[0].slice(1), ['http://www.mydata.com/api/user?id=1', 'POST', '{"x-token":"a"}', '{"a":1}']);
    answer(0, { success: true, status: 201, headers: { 'Content-Type': 'application/json' }, body: '{"名":"值"}' });
    const response = await pending;
    assert.strictEqual(response.status, 201);
    assert.strictEqual(response.headers.get('content-type'), 'application/json');
    assert.deepStrictEqual(await response.json(), { '名': '值' });

    const failed = window.fetch('http://www.mydata.com/api/x');
    answer(1, { success: false, status: 0, error: 'Connection refused' });
    await assert.rejects(failed, /Connection refused/);
    assert.strictEqual(await window.fetch('https://other.example/api/x'), 'original https://other.example/api/x');
    assert.strictEqual(calls.length, 2);
});

test('XMLHttpRequest to the local site is answered from the bridge; others use the original', () => {
    const { window, calls, answer } = page();
    const xhr = new window.XMLHttpRequest();
    const events = [];
    ['readystatechange', 'load', 'error', 'loadend'].forEach((type) => xhr.addEventListener(type, () => events.push(type)));
    xhr.open('GET', 'index.html');
    xhr.setRequestHeader('Accept', 'text/html');
    xhr.send();
    assert.deepStrictEqual(calls[0].slice(1), ['http://www.mydata.com/v2/index.html', 'GET', '{"Accept":"text/html"}', null]);
    answer(0, { success: true, status: 200, headers: { 'Content-Type': 'text/html' }, body: '<p>ok</p>' });
    assert.deepStrictEqual([xhr.readyState, xhr.status, xhr.responseText], [4, 200, '<p>ok</p>']);
    assert.strictEqual(xhr.getResponseHeader('content-type'), 'text/html');
    assert.deepStrictEqual(events, ['readystatechange', 'load', 'loadend']);

    const other = new window.XMLHttpRequest();
    other.open('GET', 'http://cdn.example/lib.js');
    other.send();
    assert.ok(other.sentOriginal);
    assert.strictEqual(calls.length, 1);
});

test('page errors and unhandled rejections reach the bridge; a second injection changes nothing', () => {
    const { window, context, logs } = page();
    const callback = window.__apiProxyCallback__;
    const patchedFetch = window.fetch;
    vm.runInContext(script, context);
    assert.strictEqual(window.__apiProxyCallback__, callback);
    assert.strictEqual(window.fetch, patchedFetch);

    const error = Object.assign(new Event('error'), { message: 'boom', filename: 'app.js', lineno: 3, colno: 7, error: new Error('boom') });
    window.dispatchEvent(error);
    const rejection = Object.assign(new Event('unhandledrejection'), { reason: 'nope', promise: {} });
    window.dispatchEvent(rejection);
    assert.deepStrictEqual(logs[0].slice(0, 5), ['error', 'boom', 'app.js', '3', '7']);
    assert.match(logs[0][5], /Error: boom/);
    assert.deepStrictEqual(logs[1], ['rejection', 'nope', '[object Object]']);
});

test('without the bridge the page is left alone', () => {
    const window = { fetch: 'original' };
    window.window = window;
    vm.runInContext(script, vm.createContext(window));
    assert.strictEqual(window.fetch, 'original');
    assert.strictEqual(window.__apiProxyCallback__, undefined);
});
