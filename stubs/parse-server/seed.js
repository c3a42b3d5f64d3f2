// Loads seed/*.json in name order with the master key over REST. Each file is {ClassName: [rows]};
// a row is created with its fixed objectId, or updated when that id exists. Extras in values:
// {"__type":"Date","days":-1} is now plus (minus) days; {"__type":"File","name":..,"text"|"base64":..}
// is uploaded and replaced by the stored file. _User rows carry a password (used only on creation).
const fs = require('fs');
const path = require('path');
const env = process.env;
const url = env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': env.PARSE_APP_ID || 'telnonix-app',
  'X-Parse-Master-Key': env.PARSE_MASTER_KEY || 'telnonix-master',
};

async function call(method, p, body, type) {
  const res = await fetch(url + p, {
    method,
    headers: { ...headers, 'Content-Type': type || 'application/json' },
    body: body === undefined ? undefined : type ? body : JSON.stringify(body),
  });
  const json = await res.json();
  return { ok: res.ok, json };
}

async function value(v) {
  if (Array.isArray(v)) return Promise.all(v.map(value));
  if (!v || typeof v !== 'object') return v;
  if (v.__type === 'Date' && v.days !== undefined) {
    return { __type: 'Date', iso: new Date(Date.now() + v.days * 86400000).toISOString() };
  }
  if (v.__type === 'File' && (v.text !== undefined || v.base64 !== undefined)) {
    const data = v.base64 !== undefined ? Buffer.from(v.base64, 'base64') : Buffer.from(v.text);
    const r = await call('POST', '/files/' + encodeURIComponent(v.name), data, v.contentType || 'application/octet-stream');
    if (!r.ok) throw new Error('file ' + v.name + ': ' + JSON.stringify(r.json));
    return { __type: 'File', name: r.json.name, url: r.json.url };
  }
  const out = {};
  for (const k of Object.keys(v)) out[k] = await value(v[k]);
  return out;
}

async function load(className, row) {
  const base = className === '_User' ? '/users' : '/classes/' + className;
  const { objectId, ...fields } = await value(row);
  const { password, ...update } = fields;
  let r = await call('PUT', base + '/' + objectId, update);
  if (!r.ok && r.json.code === 101) r = await call('POST', base, { objectId, ...fields });
  if (!r.ok) throw new Error(className + ' ' + objectId + ': ' + JSON.stringify(r.json));
}

(async () => {
  const dir = path.join(__dirname, 'seed');
  for (const file of fs.readdirSync(dir).filter((f) => f.endsWith('.json')).sort()) {
    const data = JSON.parse(fs.readFileSync(path.join(dir, file), 'utf8'));
    let n = 0;
    for (const className of Object.keys(data)) {
      for (const row of data[className]) { await load(className, row); n++; }
    }
    console.log('seed ' + file + ': ' + n + ' rows');
  }
})().catch((e) => { console.error(e.message); process.exit(1); });
