'use strict';
// The editor page: every call sends the password header, and a failed call shows the server's text.
let password = '', settings = null;
const $ = id => document.getElementById(id);
// Handlers are set as properties: the CSP allows no inline ones.
const el = (tag, props, ...children) => { const node = Object.assign(document.createElement(tag), props); node.append(...children); return node; };
// An input that writes its value, or checked state, into object[key].
const field = (label, object, key, type, maxLength) => { const box = type === 'checkbox';
  return el('label', {}, label, el('input', { type, ...maxLength && { maxLength }, [box ? 'checked' : 'value']: object[key], oninput: e => { object[key] = e.target[box ? 'checked' : 'value']; } })); };
// Unlike crypto.randomUUID, getRandomValues also works over plain http.
const uuid = () => '10000000-1000-4000-8000-100000000000'.replace(/[018]/g, c => (c ^ crypto.getRandomValues(new Uint8Array(1))[0] & 15 >> c / 4).toString(16));

async function call(method, path, body) {
  const response = await fetch(path, { method, body, headers: { 'X-SimpleMotd-Password': password } });
  if (response.status !== 401) return response;
  $('editor').hidden = true; $('login').hidden = false;
  $('login-status').textContent = await response.text();
  throw new Error('unauthorized');
}

function profileView(profile, index) {
  // The server reads the colour and gradient lists by line index, so each keeps one entry per line.
  for (const list of ['colors', 'gradients', 'gradientStarts', 'gradientEnds']) profile.lines.forEach((_, line) => { profile[list][line] ??= list === 'gradients' ? false : '#ffffff'; });
  const img = el('img', { alt: 'icon', hidden: true }), file = el('input', { type: 'file', accept: 'image/*' }), iconStatus = el('span');
  const showIcon = async () => {
    const response = profile.icon && await call('GET', '/api/icon?id=' + profile.id);
    img.hidden = !response?.ok;
    if (response?.ok) img.src = URL.createObjectURL(await response.blob());
  };
  const iconCall = async (method, body) => {
    const response = await call(method, '/api/icon?id=' + profile.id, body);
    iconStatus.textContent = response.ok ? '' : await response.text();
    if (response.ok) { profile.icon = method === 'DELETE' ? '' : (await response.json()).icon; showIcon(); }
  };
  const button = (textContent, onclick) => el('button', { type: 'button', textContent, onclick });
  showIcon();
  return el('fieldset', {},
    el('legend', {}, el('label', {}, el('input', { type: 'radio', name: 'active', checked: index === settings.active, onchange: () => { settings.active = index; } }), ' Active')),
    field('Name ', profile, 'name', 'text', 32),
    ...profile.lines.map((_, line) => el('div', {}, field(`Line ${line + 1} `, profile.lines, line, 'text', 128), field(' Colour ', profile.colors, line, 'color'),
      field(' Gradient ', profile.gradients, line, 'checkbox'), field(' from ', profile.gradientStarts, line, 'color'), field(' to ', profile.gradientEnds, line, 'color'))),
    el('div', {}, img, file, button('Upload icon', () => {
      const form = new FormData();
      if (file.files[0]) { form.append('file', file.files[0]); iconCall('POST', form); }
    }), button('Remove icon', () => iconCall('DELETE')), iconStatus),
    button('Remove profile', () => {
      settings.motds.splice(index, 1);
      if (settings.active > index) settings.active--; else if (settings.active >= settings.motds.length) settings.active = 0;
      render();
    }));
}

function render() {
  $('rotation').checked = settings.rotation;
  $('add').disabled = settings.motds.length >= 12;
  $('profiles').replaceChildren(...settings.motds.map(profileView));
}

$('login').addEventListener('submit', async event => {
  event.preventDefault();
  password = $('password').value;
  const response = await call('GET', '/api/settings');
  if (!response.ok) { $('login-status').textContent = await response.text(); return; }
  settings = await response.json();
  $('login-status').textContent = ''; $('login').hidden = true; $('editor').hidden = false;
  render();
});

$('rotation').addEventListener('change', event => { settings.rotation = event.target.checked; });

$('add').addEventListener('click', () => {
  settings.motds.push({ id: uuid(), name: 'New profile', lines: ['A Minecraft Server', ''], colors: ['#ffffff', '#aaaaaa'],
    gradients: [false, false], gradientStarts: ['#ffffff', '#aaaaaa'], gradientEnds: ['#ffffff', '#aaaaaa'], icon: '' });
  render();
});

$('editor').addEventListener('submit', async event => {
  event.preventDefault();
  const response = await call('PUT', '/api/settings', JSON.stringify(settings));
  $('status').textContent = response.ok ? 'Saved' : await response.text();
});
