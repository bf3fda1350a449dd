// Starts the HungrySD Parse Server on 127.0.0.1:1337/parse.
const path = require('path');
const fs = require('fs');
const os = require('os');

const PORT = 1337;
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;
const DATA_DIR = path.join(process.env.TMPDIR || os.tmpdir(), 'hungrysd-backend', 'data');
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR); // files (./files) and Parse's default logs (./logs) go under the working folder

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/hungrysd',
    appId: 'hungrysd',
    clientKey: 'hungrysd-client-key',
    masterKey: 'hungrysd-master-key',
    masterKeyIps: ['127.0.0.1', '::1'],
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    logsFolder: path.join(DATA_DIR, 'logs'),
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'HungrySD',
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    verifyUserEmails: false,
    emailAdapter: require('./mail-adapter'),
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, '127.0.0.1', () => console.log(`HungrySD Parse Server at ${SERVER_URL}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
