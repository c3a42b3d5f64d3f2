// Cloud code entry: loads every other .js file of this folder in name order; each app area keeps its
// cloud functions in its own file (start.js, feed.js, surveys.js, ...).
const fs = require('fs');
const path = require('path');

fs.readdirSync(__dirname)
  .filter((f) => f.endsWith('.js') && f !== 'main.js')
  .sort()
  .forEach((f) => require(path.join(__dirname, f)));
