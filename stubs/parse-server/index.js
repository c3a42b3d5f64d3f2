// Local Parse Server for the app: PostgreSQL over the Unix socket, files on disk, cloud code in cloud/.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname);
const env = process.env;
const db = env.PARSE_DB || 'parse';
const port = parseInt(env.PARSE_PORT || '1337', 10);
const host = env.PARSE_HOST || '127.0.0.1';
const mount = env.PARSE_MOUNT || '/parse';

const serverURL = env.PARSE_SERVER_URL || 'http://127.0.0.1:' + port + mount;
const server = new ParseServer({
  databaseURI: env.PARSE_DATABASE_URI || 'postgres://parse:parse@localhost/' + db,
  databaseOptions: { host: env.PARSE_PG_SOCKET || '/var/run/postgresql' },
  appId: env.PARSE_APP_ID || 'telnonix-app',
  clientKey: env.PARSE_CLIENT_KEY || 'telnonix-client',
  masterKey: env.PARSE_MASTER_KEY || 'telnonix-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL,
  publicServerURL: serverURL,
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: db }),
  allowCustomObjectId: true,
  // The app saves into classes and reads other users (names, photos) as the old hosted Parse allowed.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});

(async () => {
  await server.start();
  const app = express();
  app.use(mount, server.app);
  app.listen(port, host, () => console.log('parse-server on http://' + host + ':' + port + mount + ' db ' + db));
})().catch((e) => { console.error(e); process.exit(1); });
