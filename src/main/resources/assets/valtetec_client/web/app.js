// Menú principal de Valtetec. ValtetecMenuScreen muestra esta página con MCEF y le habla
// llamando a las funciones window.* de abajo; la página le contesta solo con líneas de consola:
// "VALTETEC_SECTION:<sección>" al cambiar de sección (en "falna" el juego dibuja encima la espalda
// del jugador) y "VALTETEC_ACTION:<acción>" para todo lo que el juego o el servidor deben hacer.
// La página no guarda nada: lo que muestra llega siempre desde Java.
'use strict';

// Cada categoría con su título y la imagen de sus tarjetas (images/<imagen>.jpg, junto a la página).
const CATEGORIAS = [['story', 'Historia', 'quest_story'], ['daily', 'Diarias', 'quest_daily'],
  ['events', 'Eventos', 'quest_event'], ['dungeon', 'Mazmorra', 'quest_dungeon']];
const ESTADOS = { available: 'Disponible', active: 'Activa', completed: 'Completada' };
const ESTADISTICAS = {
  strength: 'Fuerza', endurance: 'Resistencia', dexterity: 'Destreza',
  agility: 'Agilidad', magic: 'Magia', mana: 'Maná'
};

let vistaPrevia = null;  // actualización de Falna pendiente {operationToken, stats}
let seccion = 'misiones';

const $ = id => document.getElementById(id);

function enviar(accion) {
  console.log('VALTETEC_ACTION:' + accion);
}

// Crea un elemento con texto; todo lo que viene del servidor entra como texto, nunca como HTML.
function nodo(etiqueta, clase, texto) {
  const e = document.createElement(etiqueta);
  if (clase) e.className = clase;
  if (texto !== undefined && texto !== null) e.textContent = texto;
  return e;
}

function boton(texto, accion, clase) {
  const b = nodo('button', clase, texto);
  b.dataset.action = accion;
  return b;
}

function numero(n) {
  return typeof n === 'number' ? n.toLocaleString('es-ES') : (n ?? '—');
}

function barra(actual, maximo, clase) {
  const b = nodo('div', 'barra ' + (clase || ''));
  const relleno = nodo('span');
  relleno.style.width = Math.max(0, Math.min(100, maximo > 0 ? actual / maximo * 100 : 0)) + '%';
  b.append(relleno);
  return b;
}

function mostrarSeccion(nombre) {
  seccion = nombre;
  for (const s of document.querySelectorAll('main > section')) s.classList.toggle('visible', s.id === nombre);
  for (const b of document.querySelectorAll('[data-section]')) b.classList.toggle('activo', b.dataset.section === nombre);
  console.log('VALTETEC_SECTION:' + nombre);
}

function pintarPerfil(d) {
  $('nombre').textContent = d.name || 'Aventurero';
  $('familia').textContent = (d.family || 'Sin familia') + ' · Nivel ' + (d.level ?? '?');
  const cifras = $('cifras');
  cifras.replaceChildren();
  const filas = [
    ['Vida', numero(d.health) + ' / ' + numero(d.maxHealth), barra(d.health, d.maxHealth, 'vida')],
    ['Maná', numero(d.mana) + ' / ' + numero(d.maxMana), barra(d.mana, d.maxMana, 'mana')],
    ['Valis', numero(d.valis)],
    ['Banco', numero(d.bankValis)]
  ];
  for (const [nombre, valor, extra] of filas) {
    const grupo = nodo('div');
    grupo.append(nodo('dt', null, nombre), nodo('dd', null, valor));
    if (extra) grupo.append(extra);
    cifras.append(grupo);
  }
}

// Botones de una misión según su estado: aceptar si está disponible, seguir o dejar de
// seguir si está activa, y verla en el mapa mientras no esté completada.
function pintarMision(q, seguida, imagen) {
  const tarjeta = nodo('article', 'tarjeta' + (q.id === seguida ? ' seguida' : ''));
  // La imagen de su categoría encabeza la tarjeta; es decorativa, así que sin texto alternativo.
  tarjeta.append(Object.assign(nodo('img', 'portada'), { src: 'images/' + imagen + '.jpg', alt: '' }));
  const cabecera = nodo('div', 'fila');
  cabecera.append(nodo('h3', null, q.title), nodo('span', 'estado ' + q.status, ESTADOS[q.status] || q.status));
  tarjeta.append(cabecera, nodo('p', null, q.objective));
  const progreso = nodo('div', 'fila');
  progreso.append(barra(q.progressPercent, 100, 'progreso'), nodo('span', 'tenue', q.progress));
  tarjeta.append(progreso);
  const botones = nodo('div', 'botones');
  if (q.status === 'available') botones.append(boton('Aceptar', 'ACCEPT_QUEST:' + q.id));
  if (q.status === 'active') {
    botones.append(q.id === seguida
      ? boton('Dejar de seguir', 'UNTRACK_QUEST:' + q.id, 'activo')
      : boton('Seguir', 'TRACK_QUEST:' + q.id));
  }
  if (q.status !== 'completed' && typeof q.targetX === 'number') {
    const titulo = q.targetName || q.title || 'Objetivo';
    botones.append(boton('Ver en el mapa', ['OPEN_MAP_LOC', encodeURIComponent(q.id), q.targetX, q.targetY,
      q.targetZ, encodeURIComponent(titulo)].join(':')));
  }
  tarjeta.append(botones);
  return tarjeta;
}

function pintarMisiones(d) {
  const raiz = $('misiones');
  raiz.replaceChildren();
  const misiones = d.quests || {};
  const seguida = misiones.tracked ? misiones.tracked.id : null;
  for (const [clave, titulo, imagen] of CATEGORIAS) {
    const lista = misiones[clave] || [];
    const grupo = nodo('div', 'grupo');
    grupo.append(nodo('h2', null, titulo));
    if (!lista.length) grupo.append(nodo('p', 'tenue', 'Sin misiones.'));
    for (const q of lista) grupo.append(pintarMision(q, seguida, imagen));
    raiz.append(grupo);
  }
}

// Lugares y NPC del catálogo; el que es destino de navegación ahora se marca y su botón lo quita.
function pintarDestinos(d) {
  const raiz = $('destinos');
  raiz.replaceChildren();
  const actual = d.navigation ? d.navigation.id : null;
  for (const [tipo, titulo] of [['npc', 'Personajes'], ['place', 'Lugares']]) {
    const grupo = nodo('div', 'grupo');
    grupo.append(nodo('h2', null, titulo));
    for (const t of (d.trackerCatalog || []).filter(t => t.kind === tipo)) {
      const tarjeta = nodo('article', 'tarjeta' + (t.id === actual ? ' seguida' : ''));
      tarjeta.append(nodo('h3', null, t.name), nodo('p', null, t.description || ''),
        nodo('p', 'tenue', t.sameWorld ? `X ${Math.round(t.x)} · Y ${Math.round(t.y)} · Z ${Math.round(t.z)}`
          : 'En otro mundo'));
      const botones = nodo('div', 'botones');
      botones.append(boton(t.id === actual ? 'Dejar de rastrear' : 'Rastrear',
        'TOGGLE_NPC_TRACKING:' + encodeURIComponent(t.id), t.id === actual ? 'activo' : ''));
      tarjeta.append(botones);
      grupo.append(tarjeta);
    }
    raiz.append(grupo);
  }
}

function pintarFalna(d) {
  const lista = $('estadisticas');
  lista.replaceChildren();
  for (const [clave, valor] of Object.entries(d.stats || {})) {
    const fila = nodo('div');
    fila.append(nodo('dt', null, ESTADISTICAS[clave] || clave), nodo('dd', null, numero(valor)));
    lista.append(fila);
  }
}

function pintarVistaPrevia() {
  const raiz = $('vista-previa');
  raiz.replaceChildren();
  if (!vistaPrevia || !vistaPrevia.operationToken) {
    raiz.append(nodo('p', 'tenue', 'No hay ninguna actualización pendiente.'));
    return;
  }
  const lista = nodo('dl');
  for (const s of vistaPrevia.stats || []) {
    const fila = nodo('div');
    fila.append(nodo('dt', null, s.label || ESTADISTICAS[s.id] || s.id), nodo('dd', null, s.from + ' → ' + s.to));
    lista.append(fila);
  }
  raiz.append(lista, boton('Actualizar Falna', 'APPLY_FALNA:' + vistaPrevia.operationToken, 'principal'));
}

function pintarPorteadora(d) {
  const p = d.porter;
  const acciones = $('porteadora-acciones');
  acciones.replaceChildren();
  $('porteadora-nombre').textContent = p ? p.name : 'Porteadora';
  $('porteadora-capacidad').textContent = p ? 'Capacidad: ' + p.capacity + ' huecos' : 'No tienes porteadora.';
  for (const a of (p && p.actions) || []) acciones.append(boton(a.label, 'PORTER:' + a.id));
}

function aviso(id, resultado) {
  const e = $(id);
  e.textContent = resultado ? (resultado.message || (resultado.ok ? 'Hecho.' : 'No se pudo completar.')) : '';
  e.classList.toggle('error', !!resultado && resultado.ok === false);
}

// Marca el botón elegido de un grupo (data-speed, data-mode o data-resolution).
function marcar(atributo, valor) {
  for (const b of document.querySelectorAll(`[data-${atributo}]`)) b.classList.toggle('activo', b.dataset[atributo] === valor);
}

// ---- lo que llama ValtetecMenuScreen ----

window.updatePlayerData = function (d) {
  pintarPerfil(d);
  pintarMisiones(d);
  pintarDestinos(d);
  pintarFalna(d);
  pintarPorteadora(d);
};

window.updateFalnaPreview = function (p) {
  vistaPrevia = p;
  aviso('resultado-falna', null);
  pintarVistaPrevia();
};

window.updateFalnaResult = function (r) {
  // Una actualización aplicada deja de estar pendiente; una rechazada se sigue mostrando.
  if (r && r.ok) vistaPrevia = null;
  pintarVistaPrevia();
  aviso('resultado-falna', r);
};

window.updatePorterResult = function (r) {
  aviso('resultado-porteadora', r);
};

window.setMenuKeyBinding = function (nombre, capturando) {
  $('tecla-menu').textContent = capturando ? 'Pulsa una tecla…' : nombre;
  $('tecla-menu').classList.toggle('capturando', !!capturando);
};

window.setDialogueSettings = function (velocidad, modo) {
  marcar('speed', velocidad);
  marcar('mode', modo);
};

// Java la llama cuando vuelve a usar una página ya abierta: se empieza como recién cargada.
window.resetMenuForOpening = function () {
  vistaPrevia = null;
  pintarVistaPrevia();
  aviso('resultado-falna', null);
  aviso('resultado-porteadora', null);
  mostrarSeccion('misiones');
};

// Un solo oyente para todos los botones, también los que se crean al pintar los datos.
document.addEventListener('click', evento => {
  const b = evento.target.closest('button');
  if (!b) return;
  const ds = b.dataset;
  if (ds.section) mostrarSeccion(ds.section);
  else if (ds.action) enviar(ds.action);
  else if (ds.speed) enviar('SET_DIALOGUE_SPEED:' + ds.speed);
  else if (ds.mode) enviar('SET_DIALOGUE_MODE:' + ds.mode);
  else if (ds.resolution) {
    // Java no devuelve la resolución elegida, así que se marca aquí al pedirla.
    marcar('resolution', ds.resolution);
    enviar('SET_MENU_RESOLUTION:' + ds.resolution);
  }
});

mostrarSeccion(seccion);
// Java espera este aviso para mostrar una página recargada (Ctrl+R) y enviarle los datos.
enviar('MENU_READY');
